/*
 * Read-only queries over the document store. They cover lookups by path or id, folder listings and
 * counts, the user's home path, and searches by text, name or description, some limited to one
 * folder. Results come back as Document nodes, and failures as GestorDocumentalException.
 */
package com.briderix.repositorio;

import com.briderix.repositorio.exception.DirectorioNoExisteException;
import com.briderix.repositorio.exception.GestorDocumentalException;

import java.util.List;

/**
 * Consultas sobre los nodos del gestor documental. Las rutas de usuario son relativas a su carpeta.
 */
public interface Repositorio {

	/**
	 * This is the only lookup that also throws DirectorioNoExisteException, which it raises when
	 * nothing exists at the path. uri is read relative to the given user's folder.
	 */
	List<Document> findByPath(String uri, String usuario) throws GestorDocumentalException, DirectorioNoExisteException;

	Document findById(String id) throws GestorDocumentalException;

	Document findFolderById(String id) throws GestorDocumentalException;

	boolean isFolder(Document document) throws GestorDocumentalException;

	List<Document> getDocuments(String id) throws GestorDocumentalException;

	/** Las subcarpetas, como Document. */
	@SuppressWarnings("rawtypes")
	List getFolders(String id) throws GestorDocumentalException;

	Long getNumDocuments(String id) throws GestorDocumentalException;

	List<Document> getAllDocuments(String id) throws GestorDocumentalException;

	String findPathUserHome(String usuario) throws GestorDocumentalException;

	List<Document> findByText(String texto) throws GestorDocumentalException;

	/**
	 * The Into variants also take the user because folder is relative to that user's folder, as it
	 * is in findByPath.
	 */
	List<Document> findByTextInto(String folder, String texto, String usuario) throws GestorDocumentalException;

	List<Document> findByName(String titulo) throws GestorDocumentalException;

	List<Document> findByNameInto(String folder, String titulo, String usuario) throws GestorDocumentalException;

	List<Document> findByDescription(String descripcion) throws GestorDocumentalException;
}
