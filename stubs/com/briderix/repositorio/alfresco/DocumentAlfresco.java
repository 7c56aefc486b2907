/*
 * Part of the stand-in for the Alfresco server (stubs/): a node of the store, as Almacen reads it.
 */
package com.briderix.repositorio.alfresco;

import com.briderix.repositorio.Document;

public class DocumentAlfresco implements Document {
	String id;
	String name;
	String path;
	String size;
	String createDate;
	String actualVersion;

	public DocumentAlfresco() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getActualVersion() {
		return actualVersion;
	}
}
