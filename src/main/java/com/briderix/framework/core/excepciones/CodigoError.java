package com.briderix.framework.core.excepciones;

/**
 * Códigos de error que acompañan a las excepciones de servicio.
 */
public enum CodigoError {
	ERROR_NO_DEFINIDO,
	ERROR_IO,
	ERROR_DATOS_NO_ENCONTRADOS
}
