/*
 * Bean for one repository folder, built from its uri and the number of documents it holds. That
 * count is set only in the constructor and has no setter; id and creation date are filled later
 * through setters.
 */
package com.briderix.framework.tools.repositorio.vo;

import java.util.Date;

/**
 * Carpeta del repositorio con el número de documentos que contiene directamente.
 */
public class FolderVO {
	private String id;
	private String uri;
	private Date dateCreation;
	private int documents;

	public FolderVO(String uri, int documents) {
		this.uri = uri;
		this.documents = documents;
	}

	/** Último segmento de la uri. */
	public String getName() {
		// Same rule as DocumentVO.getName: "/p/llena" gives "llena", and a uri ending in "/" gives
		// an empty name.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Date getDateCreation() {
		return dateCreation;
	}

	public void setDateCreation(Date dateCreation) {
		this.dateCreation = dateCreation;
	}

	public int getDocuments() {
		return documents;
	}
}
