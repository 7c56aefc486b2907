/*
 * Part of the stand-in for the Alfresco server (stubs/): its repository web service, lookups and
 * searches over the store of the open session. Searches ignore case.
 */
package com.briderix.repositorio.alfresco;

import com.briderix.repositorio.Document;
import com.briderix.repositorio.Repositorio;
import com.briderix.repositorio.exception.DirectorioNoExisteException;
import com.briderix.repositorio.exception.GestorDocumentalException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RepositorioAlfresco implements Repositorio {

	/** Lo que una búsqueda compara de cada documento. */
	private interface Campo {
		String de(Almacen almacen, File documento) throws IOException;
	}

	/**
	 * Every file is read whole and decoded as UTF-8 text, whatever its format, and `buscar` tests
	 * it as a plain substring. Alfresco answers text searches from its index instead, with text
	 * extracted from formats such as PDF. Its word matching and query syntax do not carry over to
	 * this stub.
	 */
	private static final Campo CONTENIDO = (almacen, f) -> new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	private static final Campo NOMBRE = (almacen, f) -> f.getName();
	private static final Campo DESCRIPCION = (almacen, f) -> almacen.descripcion(f);

	public List<Document> findByPath(String uri, String usuario) throws GestorDocumentalException, DirectorioNoExisteException {
		Almacen almacen = Almacen.sesion();
		File nodo = almacen.resolver(uri, usuario);
		if (!nodo.exists())
			throw new DirectorioNoExisteException("No existe " + uri, null);
		return almacen.documentos(List.of(nodo));
	}

	public Document findById(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.documento(almacen.nodo(id));
	}

	public Document findFolderById(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.documento(almacen.carpeta(id));
	}

	public boolean isFolder(Document document) throws GestorDocumentalException {
		return Almacen.sesion().nodo(document.getId()).isDirectory();
	}

	public List<Document> getDocuments(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.documentos(almacen.hijos(almacen.carpeta(id), false));
	}

	@SuppressWarnings("rawtypes")
	public List getFolders(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.documentos(almacen.hijos(almacen.carpeta(id), true));
	}

	public Long getNumDocuments(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return Long.valueOf(almacen.hijos(almacen.carpeta(id), false).size());
	}

	public List<Document> getAllDocuments(String id) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.documentos(almacen.recorrer(almacen.carpeta(id)));
	}

	public String findPathUserHome(String usuario) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		return almacen.ruta(almacen.home(usuario));
	}

	public List<Document> findByText(String texto) throws GestorDocumentalException {
		return buscar(null, null, CONTENIDO, texto);
	}

	public List<Document> findByTextInto(String folder, String texto, String usuario) throws GestorDocumentalException {
		return buscar(folder, usuario, CONTENIDO, texto);
	}

	public List<Document> findByName(String titulo) throws GestorDocumentalException {
		return buscar(null, null, NOMBRE, titulo);
	}

	public List<Document> findByNameInto(String folder, String titulo, String usuario) throws GestorDocumentalException {
		return buscar(folder, usuario, NOMBRE, titulo);
	}

	public List<Document> findByDescription(String descripcion) throws GestorDocumentalException {
		return buscar(null, null, DESCRIPCION, descripcion);
	}

	/** Sin folder busca en todo Company Home; con él, debajo de esa carpeta del usuario. */
	private List<Document> buscar(String folder, String usuario, Campo campo, String texto) throws GestorDocumentalException {
		Almacen almacen = Almacen.sesion();
		File carpeta = folder == null ? almacen.companyHome() : almacen.resolver(folder, usuario);
		List<File> encontrados = new ArrayList<File>();
		try {
			for (File documento : almacen.recorrer(carpeta))
				if (campo.de(almacen, documento).toLowerCase().contains(texto.toLowerCase()))
					encontrados.add(documento);
		} catch (IOException e) {
			throw new GestorDocumentalException("Se ha producido un error en la búsqueda de " + texto, e);
		}
		return almacen.documentos(encontrados);
	}
}
