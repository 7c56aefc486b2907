/*
 * Stand-in for Alfresco's web-service client, which no registry serves: one version of a document.
 */
package org.alfresco.webservice.types;

import java.util.Calendar;

public class Version {
	private String label;
	private Calendar created;

	public Version(String label, Calendar created) {
		this.label = label;
		this.created = created;
	}

	public String getLabel() {
		return label;
	}

	public Calendar getCreated() {
		return created;
	}
}
