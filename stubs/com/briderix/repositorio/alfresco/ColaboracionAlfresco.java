/*
 * Part of the stand-in for the Alfresco server (stubs/): its collaboration web service.
 */
package com.briderix.repositorio.alfresco;

import com.briderix.repositorio.Colaboracion;
import com.briderix.repositorio.exception.GestorDocumentalException;

public class ColaboracionAlfresco implements Colaboracion {

	public boolean lockStatus(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.bloqueado(almacen.nodo(id));
	}
}
