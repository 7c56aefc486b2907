/*
 * Part of the stand-in for the Alfresco server (stubs/): its content web service, which makes,
 * reads, versions and removes the documents and folders of the store of the open session.
 */
package com.briderix.repositorio.alfresco;

import com.briderix.repositorio.ManipulacionContenido;
import com.briderix.repositorio.exception.GestorDocumentalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

public class ManipulacionContenidoAlfresco implements ManipulacionContenido {

	/** El nodo name, aún inexistente, dentro de la carpeta parentId. */
	private File nuevo(Almacen almacen, String parentId, String name) throws GestorDocumentalException {
		File nodo = new File(almacen.carpeta(parentId), name);
		if (nodo.exists())
			throw new GestorDocumentalException("Ya existe " + name + " en la carpeta " + parentId);
		return nodo;
	}

	public void createFolder(String parentId, String name) throws GestorDocumentalException {
		if (!nuevo(Almacen.sesion(), parentId, name).mkdir())
			throw new GestorDocumentalException("No se puede crear la carpeta " + name);
	}

	/**
	 * The title argument is dropped in this stub and only the description is kept, while Alfresco
	 * stores a title on the node it creates.
	 */
	public void createContent(String parentId, String name, String title, String description, byte[] bytes,
			boolean versionable) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		File documento = nuevo(almacen, parentId, name);
		almacen.escribir(documento, bytes);
		almacen.describir(documento, description);
		if (versionable)
			almacen.registrarVersion(documento);
	}

	public void uploadFile(String folderId, String name, InputStream in) throws GestorDocumentalException {
		File documento = nuevo(Almacen.sesion(), folderId, name);
		try {
			Files.copy(in, documento.toPath());
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede subir el documento " + name, e);
		}
	}

	public InputStream downloadFileInputStream(String id) throws GestorDocumentalException {
		return abrir(Almacen.sesion().nodo(id));
	}

	public InputStream downloadFileInputStream(String id, String version) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return abrir(new File(almacen.carpetaVersiones(almacen.nodo(id)), version));
	}

	private InputStream abrir(File fichero) throws GestorDocumentalException {
		try {
			return new FileInputStream(fichero);
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede leer " + fichero.getName(), e);
		}
	}

	public boolean checkVersionable(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.versionable(almacen.nodo(id));
	}

	/**
	 * The comment argument is ignored here and the version file carries only its label and date,
	 * unlike Alfresco, whose version history keeps a comment with each version.
	 */
	public void createHistory(String id, String comment) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		almacen.registrarVersion(almacen.nodo(id));
	}

	public void updateContent(String id, byte[] bytes, String description) throws GestorDocumentalException {
		updateContent(id, bytes, description, null, false);
	}

	/**
	 * The mimetype argument is ignored in this stub, which stores only bytes, while Alfresco
	 * records a mimetype with the content it writes.
	 */
	public void updateContent(String id, byte[] bytes, String description, String mimetype, boolean version)
			throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		File documento = almacen.nodo(id);
		if (almacen.bloqueado(documento))
			throw new GestorDocumentalException("El documento " + documento.getName() + " está bloqueado");
		if (version && !almacen.versionable(documento))
			almacen.registrarVersion(documento);
		almacen.escribir(documento, bytes);
		almacen.describir(documento, description);
		almacen.escrito(documento);
	}

	@SuppressWarnings("rawtypes")
	public List getHistory(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.versiones(almacen.nodo(id));
	}

	public void deleteNode(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		File nodo = almacen.nodo(id);
		if (almacen.bloqueado(nodo))
			throw new GestorDocumentalException("El nodo " + nodo.getName() + " está bloqueado");
		almacen.borrar(nodo);
	}
}
