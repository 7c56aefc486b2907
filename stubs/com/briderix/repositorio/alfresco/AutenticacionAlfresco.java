/*
 * Part of the stand-in for the Alfresco server (stubs/): its authentication web service. The
 * session is held statically, since the plug-in logs in and out through different instances.
 */
package com.briderix.repositorio.alfresco;

import com.briderix.repositorio.Autenticacion;
import com.briderix.repositorio.exception.GestorDocumentalException;

import org.alfresco.webservice.util.WebServiceFactory;

public class AutenticacionAlfresco implements Autenticacion {

	public void login(String usuario, String password, String url) throws GestorDocumentalException {
		Almacen.abrir(url, usuario, password);
	}

	public void login(String usuario, String password) throws GestorDocumentalException {
		login(usuario, password, WebServiceFactory.getEndpointAddress());
	}

	public void logout() {
		Almacen.cerrar();
	}
}
