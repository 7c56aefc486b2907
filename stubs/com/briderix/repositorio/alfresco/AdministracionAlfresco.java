/*
 * Part of the stand-in for the Alfresco server (stubs/): its administration web service.
 */
package com.briderix.repositorio.alfresco;

import com.briderix.repositorio.Administracion;
import com.briderix.repositorio.User;
import com.briderix.repositorio.exception.GestorDocumentalException;

public class AdministracionAlfresco implements Administracion {

	public User getUser(String usuario) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		if (almacen.usuarios().getProperty(usuario) == null)
			throw new GestorDocumentalException("No existe el usuario " + usuario);
		return new User("workspace://SpacesStore/" + almacen.id(almacen.home(usuario)));
	}
}
