/*
 * Checked exception that carries a CodigoError next to the usual message and cause. Every
 * constructor except the no-argument one stores the code, and getCodigoError hands it back so
 * callers can branch on the kind of failure.
 */
package com.briderix.framework.core.persistencia.servicios.excepciones;

import com.briderix.framework.core.excepciones.CodigoError;

/**
 * Excepción de los servicios del framework; lleva el código de error que la produjo.
 */
public class ExcepcionServicio extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when the no-argument constructor is used, so getCodigoError can return null.
	 */
	private CodigoError codigoError;

	public ExcepcionServicio() {
		super();
	}

	public ExcepcionServicio(CodigoError codigoError, String mensaje) {
		super(mensaje);
		this.codigoError = codigoError;
	}

	public ExcepcionServicio(CodigoError codigoError, String mensaje, Throwable causa) {
		super(mensaje, causa);
		this.codigoError = codigoError;
	}

	public ExcepcionServicio(CodigoError codigoError, Throwable causa) {
		super(causa);
		this.codigoError = codigoError;
	}

	public CodigoError getCodigoError() {
		return codigoError;
	}
}
