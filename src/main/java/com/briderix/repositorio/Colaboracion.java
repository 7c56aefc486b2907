package com.briderix.repositorio;

import com.briderix.repositorio.exception.GestorDocumentalException;

/**
 * Trabajo en común sobre los nodos.
 */
public interface Colaboracion {

	/** true mientras el nodo está bloqueado. */
	boolean lockStatus(String id) throws GestorDocumentalException;
}
