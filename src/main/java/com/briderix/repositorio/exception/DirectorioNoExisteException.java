package com.briderix.repositorio.exception;

/**
 * No hay nada en la ruta pedida.
 */
public class DirectorioNoExisteException extends Exception {
	private static final long serialVersionUID = 1L;

	public DirectorioNoExisteException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
