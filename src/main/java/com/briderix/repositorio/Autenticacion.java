package com.briderix.repositorio;

import com.briderix.repositorio.exception.GestorDocumentalException;

/**
 * Sesión con el gestor documental.
 */
public interface Autenticacion {

	void login(String usuario, String password, String url) throws GestorDocumentalException;

	/** Abre la sesión en la dirección configurada por defecto. */
	void login(String usuario, String password) throws GestorDocumentalException;

	void logout() throws GestorDocumentalException;
}
