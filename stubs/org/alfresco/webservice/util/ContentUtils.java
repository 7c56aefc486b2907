/*
 * Stand-in for Alfresco's web-service client, which no registry serves: reads a stream whole.
 */
package org.alfresco.webservice.util;

import java.io.IOException;
import java.io.InputStream;

public class ContentUtils {

	public static byte[] convertToByteArray(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
