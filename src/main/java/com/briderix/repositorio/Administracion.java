package com.briderix.repositorio;

import com.briderix.repositorio.exception.GestorDocumentalException;

/**
 * Administración de usuarios del gestor documental.
 */
public interface Administracion {

	User getUser(String usuario) throws GestorDocumentalException;
}
