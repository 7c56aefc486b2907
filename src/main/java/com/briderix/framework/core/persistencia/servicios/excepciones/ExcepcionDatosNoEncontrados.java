/*
 * Subtype of ExcepcionServicio for a lookup that finds nothing. Both constructors pass the code,
 * the message and the optional cause straight to the parent, so callers can catch it apart from
 * other service errors and still read its CodigoError.
 */
package com.briderix.framework.core.persistencia.servicios.excepciones;

import com.briderix.framework.core.excepciones.CodigoError;

/**
 * Los datos pedidos no existen.
 */
public class ExcepcionDatosNoEncontrados extends ExcepcionServicio {
	private static final long serialVersionUID = 1L;

	public ExcepcionDatosNoEncontrados(CodigoError codigoError, String mensaje) {
		super(codigoError, mensaje);
	}

	public ExcepcionDatosNoEncontrados(CodigoError codigoError, String mensaje, Throwable causa) {
		super(codigoError, mensaje, causa);
	}
}
