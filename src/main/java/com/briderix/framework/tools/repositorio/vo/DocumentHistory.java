/*
 * Immutable pair of a version label and its date, set once in the constructor and only read
 * afterwards. DocumentVO keeps a list of these as its history.
 */
package com.briderix.framework.tools.repositorio.vo;

import java.util.Date;

/**
 * Una versión guardada de un documento.
 */
public class DocumentHistory {
	private String version;
	private Date date;

	public DocumentHistory(String version, Date date) {
		this.version = version;
		this.date = date;
	}

	public String getVersion() {
		return version;
	}

	public Date getDate() {
		return date;
	}
}
