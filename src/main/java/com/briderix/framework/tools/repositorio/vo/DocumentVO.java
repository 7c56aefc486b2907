/*
 * Mutable bean for one repository document, filled entirely through setters. getName derives the
 * file name from uri instead of storing it, so the two always agree.
 */
package com.briderix.framework.tools.repositorio.vo;

import java.util.Date;
import java.util.List;

/**
 * Documento del repositorio; la uri es relativa a la carpeta del usuario.
 */
public class DocumentVO {
	private String id;
	private String uri;
	private long size;
	private Date dateCreation;
	private String version;
	/**
	 * The tests expect this newest first, e.g. 1.1 then 1.0 after two saves, and expect it to be
	 * empty rather than null when versioning is off.
	 */
	private List<DocumentHistory> history;

	/** Último segmento de la uri. */
	public String getName() {
		// Takes everything after the last slash, so "/r/a.txt" gives "a.txt". A uri with no slash
		// comes back whole, because lastIndexOf gives -1 and the substring starts at 0. A null uri
		// throws NullPointerException.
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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getDateCreation() {
		return dateCreation;
	}

	public void setDateCreation(Date dateCreation) {
		this.dateCreation = dateCreation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<DocumentHistory> getHistory() {
		return history;
	}

	public void setHistory(List<DocumentHistory> history) {
		this.history = history;
	}
}
