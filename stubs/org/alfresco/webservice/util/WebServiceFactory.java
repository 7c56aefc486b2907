/*
 * Stand-in for Alfresco's web-service client, which no registry serves: it keeps the address of
 * the server, here the file: URL of the store that the stand-in of stubs/ works on.
 */
package org.alfresco.webservice.util;

public class WebServiceFactory {
	private static String endpointAddress;

	public static void setEndpointAddress(String direccion) {
		endpointAddress = direccion;
	}

	public static String getEndpointAddress() {
		return endpointAddress;
	}
}
