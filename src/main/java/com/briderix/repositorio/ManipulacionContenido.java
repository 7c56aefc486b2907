/*
 * Contract for creating, reading, versioning and deleting node content. Nodes are addressed by id,
 * or by parent id when something is created, and never by path. Every method reports failure with
 * GestorDocumentalException.
 */
package com.briderix.repositorio;

import com.briderix.repositorio.exception.GestorDocumentalException;

import java.io.InputStream;
import java.util.List;

/**
 * Alta, lectura, versionado y baja de contenido.
 */
public interface ManipulacionContenido {

	void createFolder(String parentId, String name) throws GestorDocumentalException;

	/**
	 * Takes the whole content as a byte array held in memory, unlike uploadFile, which reads it
	 * from a stream.
	 */
	void createContent(String parentId, String name, String title, String description, byte[] bytes,
			boolean versionable) throws GestorDocumentalException;

	void uploadFile(String folderId, String name, InputStream in) throws GestorDocumentalException;

	InputStream downloadFileInputStream(String id) throws GestorDocumentalException;

	InputStream downloadFileInputStream(String id, String version) throws GestorDocumentalException;

	boolean checkVersionable(String id) throws GestorDocumentalException;

	void createHistory(String id, String comment) throws GestorDocumentalException;

	void updateContent(String id, byte[] bytes, String description) throws GestorDocumentalException;

	void updateContent(String id, byte[] bytes, String description, String mimetype, boolean version)
			throws GestorDocumentalException;

	/** Las versiones del documento, de la más nueva a la más antigua. */
	@SuppressWarnings("rawtypes")
	List getHistory(String id) throws GestorDocumentalException;

	void deleteNode(String id) throws GestorDocumentalException;
}
