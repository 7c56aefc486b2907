package com.briderix.repositorio;

/**
 * Nodo del gestor documental: documento o carpeta.
 */
public interface Document {

	String getId();

	String getName();

	/** Ruta del nodo en el repositorio, con los nombres codificados según ISO 9075. */
	String getPath();

	void setPath(String path);

	/** Tamaño en bytes, como texto. */
	String getSize();

	/** Fecha de creación, yyyy-MM-dd'T'HH:mm:ss.SSSXXX. */
	String getCreateDate();

	/** Etiqueta de la última versión; null si el documento no es versionable. */
	String getActualVersion();
}
