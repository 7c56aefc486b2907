/*
 * Part of the stand-in for the Alfresco server (stubs/): the store, a folder on disk that the web
 * services, FTP and WebDAV all work on. <store>/usuarios.properties holds the users, usuario=password;
 * <store>/Alfresco is Company Home and <store>/Alfresco/<usuario> a user's home. What the repository
 * keeps beside a node lives outside Alfresco/, under the node's id: its description in
 * <store>/descripciones, its versions in <store>/versiones/<id>/<label>, its lock mark in
 * <store>/bloqueos.
 */
package com.briderix.repositorio.alfresco;

import com.briderix.repositorio.Document;
import com.briderix.repositorio.exception.GestorDocumentalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.alfresco.webservice.types.Version;

class Almacen {
	static final String COMPANY_HOME = "/app:company_home";

	/** El almacén de la sesión abierta por AutenticacionAlfresco. */
	private static Almacen sesion;

	private final File raiz;

	Almacen(File raiz) {
		this.raiz = raiz.getAbsoluteFile();
	}

	// ===== Sesión =====

	static void abrir(String url, String usuario, String password) throws GestorDocumentalException {
		if (url == null || !url.startsWith("file:"))
			throw new GestorDocumentalException("La dirección del almacén debe ser una URL file: " + url);
		Almacen almacen = new Almacen(new File(url.substring("file:".length())));
		String clave = almacen.usuarios().getProperty(usuario);
		if (clave == null || !clave.equals(password))
			throw new GestorDocumentalException("Usuario o contraseña incorrectos: " + usuario);
		almacen.home(usuario);
		sesion = almacen;
	}

	static void cerrar() {
		sesion = null;
	}

	static Almacen sesion() throws GestorDocumentalException {
		if (sesion == null)
			throw new GestorDocumentalException("No hay ninguna sesión abierta");
		return sesion;
	}

	Properties usuarios() throws GestorDocumentalException {
		Properties usuarios = new Properties();
		try (InputStream in = new FileInputStream(new File(raiz, "usuarios.properties"))) {
			usuarios.load(in);
		} catch (IOException e) {
			throw new GestorDocumentalException("No se pueden leer los usuarios del almacén " + raiz, e);
		}
		return usuarios;
	}

	// ===== Nodos =====

	File companyHome() {
		return new File(raiz, "Alfresco");
	}

	File home(String usuario) {
		File home = new File(companyHome(), usuario);
		home.mkdirs();
		return home;
	}

	/** uri es relativa a la carpeta del usuario; "" y "/" son la propia carpeta. */
	File resolver(String uri, String usuario) {
		return new File(home(usuario), uri);
	}

	String id(File nodo) {
		return URLEncoder.encode(raiz.toPath().relativize(nodo.toPath()).toString(), StandardCharsets.UTF_8);
	}

	File nodo(String id) throws GestorDocumentalException {
		File nodo = id == null ? null : new File(raiz, URLDecoder.decode(id, StandardCharsets.UTF_8));
		if (nodo == null || !nodo.exists())
			throw new GestorDocumentalException("No existe el nodo " + id);
		return nodo;
	}

	File carpeta(String id) throws GestorDocumentalException {
		File carpeta = nodo(id);
		if (!carpeta.isDirectory())
			throw new GestorDocumentalException("El nodo " + id + " no es una carpeta");
		return carpeta;
	}

	/** Ruta del nodo en el repositorio: la carpeta del usuario es sys:, lo que hay debajo cm:. */
	String ruta(File nodo) {
		StringBuilder ruta = new StringBuilder(COMPANY_HOME);
		Path relativa = companyHome().toPath().relativize(nodo.toPath());
		for (int i = 0; i < relativa.getNameCount(); i++) {
			String nombre = relativa.getName(i).toString();
			if (!nombre.isEmpty())
				ruta.append(i == 0 ? "/sys:" + nombre : "/cm:" + codificar(nombre));
		}
		return ruta.toString();
	}

	/** ISO 9075: letras, dígitos, '.', '-' y '_' se quedan; lo demás, y un dígito inicial, es _xHHHH_. */
	static String codificar(String nombre) {
		StringBuilder codificado = new StringBuilder();
		for (int i = 0; i < nombre.length(); i++) {
			char c = nombre.charAt(i);
			boolean queda = Character.isLetter(c) || (Character.isDigit(c) && i > 0) || c == '.' || c == '-' || c == '_';
			codificado.append(queda ? String.valueOf(c) : String.format("_x%04x_", (int) c));
		}
		return codificado.toString();
	}

	Document documento(File nodo) throws GestorDocumentalException {
		DocumentAlfresco documento = new DocumentAlfresco();
		documento.id = id(nodo);
		documento.name = nodo.getName();
		documento.path = ruta(nodo);
		documento.size = String.valueOf(nodo.length());
		try {
			long creacion = Files.readAttributes(nodo.toPath(), BasicFileAttributes.class).creationTime().toMillis();
			documento.createDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(creacion));
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede leer el nodo " + nodo, e);
		}
		List<Version> versiones = versiones(nodo);
		documento.actualVersion = versiones.isEmpty() ? null : versiones.get(0).getLabel();
		return documento;
	}

	List<Document> documentos(List<File> nodos) throws GestorDocumentalException {
		List<Document> documentos = new ArrayList<Document>();
		for (File nodo : nodos)
			documentos.add(documento(nodo));
		return documentos;
	}

	/** Los documentos (carpetas=false) o las subcarpetas (carpetas=true) que hay directamente en carpeta. */
	List<File> hijos(File carpeta, boolean carpetas) {
		return Stream.of(carpeta.listFiles()).filter(f -> f.isDirectory() == carpetas).sorted().collect(Collectors.toList());
	}

	/** Los documentos que hay debajo de carpeta, a cualquier profundidad. */
	List<File> recorrer(File carpeta) throws GestorDocumentalException {
		try (Stream<Path> rutas = Files.walk(carpeta.toPath())) {
			return rutas.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede recorrer la carpeta " + carpeta, e);
		}
	}

	void escribir(File documento, byte[] bytes) throws GestorDocumentalException {
		try {
			Files.write(documento.toPath(), bytes);
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede escribir el documento " + documento, e);
		}
	}

	void borrar(File nodo) throws GestorDocumentalException {
		File[] hijos = nodo.listFiles();
		if (hijos != null)
			for (File hijo : hijos)
				borrar(hijo);
		try {
			File[] versiones = carpetaVersiones(nodo).listFiles();
			if (versiones != null)
				for (File version : versiones)
					Files.delete(version.toPath());
			for (String datos : new String[] { "versiones", "descripciones", "bloqueos" })
				Files.deleteIfExists(new File(new File(raiz, datos), id(nodo)).toPath());
			Files.delete(nodo.toPath());
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede borrar el nodo " + nodo, e);
		}
	}

	// ===== Datos de los nodos =====

	String descripcion(File nodo) throws IOException {
		File descripcion = new File(new File(raiz, "descripciones"), id(nodo));
		return descripcion.exists() ? Files.readString(descripcion.toPath()) : "";
	}

	void describir(File nodo, String descripcion) throws GestorDocumentalException {
		File fichero = new File(new File(raiz, "descripciones"), id(nodo));
		fichero.getParentFile().mkdirs();
		try {
			Files.writeString(fichero.toPath(), descripcion == null ? "" : descripcion);
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede guardar la descripción de " + nodo, e);
		}
	}

	boolean bloqueado(File nodo) {
		return new File(new File(raiz, "bloqueos"), id(nodo)).exists();
	}

	File carpetaVersiones(File nodo) {
		return new File(new File(raiz, "versiones"), id(nodo));
	}

	boolean versionable(File nodo) {
		return carpetaVersiones(nodo).isDirectory();
	}

	/** De la más nueva a la más antigua. */
	List<Version> versiones(File nodo) {
		File[] ficheros = carpetaVersiones(nodo).listFiles();
		List<Version> versiones = new ArrayList<Version>();
		if (ficheros == null)
			return versiones;
		Arrays.sort(ficheros, Comparator.comparingInt((File f) -> Integer.parseInt(f.getName().substring(2))).reversed());
		for (File fichero : ficheros) {
			Calendar creada = Calendar.getInstance();
			creada.setTimeInMillis(fichero.lastModified());
			versiones.add(new Version(fichero.getName(), creada));
		}
		return versiones;
	}

	/** Guarda el contenido actual como la versión siguiente: 1.0, 1.1, 1.2... El documento queda versionable. */
	void registrarVersion(File documento) throws GestorDocumentalException {
		File carpeta = carpetaVersiones(documento);
		carpeta.mkdirs();
		try {
			Files.copy(documento.toPath(), new File(carpeta, "1." + carpeta.list().length).toPath());
		} catch (IOException e) {
			throw new GestorDocumentalException("No se puede guardar la versión de " + documento, e);
		}
	}

	/** Tras escribir un documento, por servicios web, FTP o WebDAV: una versión nueva si es versionable. */
	void escrito(File documento) throws GestorDocumentalException {
		if (versionable(documento))
			registrarVersion(documento);
	}

	File fichero(String rutaEnAlmacen) {
		return new File(raiz, rutaEnAlmacen);
	}
}
