package com.briderix.repositorio.exception;

/**
 * Error del gestor documental al atender una petición.
 */
public class GestorDocumentalException extends Exception {
	private static final long serialVersionUID = 1L;

	public GestorDocumentalException(String mensaje) {
		super(mensaje);
	}

	public GestorDocumentalException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
