/*
 * Integration tests that run ManagerFileRepositoryAlfrescoImpl in FTP and WebDAV mode against one
 * ServidorAlfresco started for the whole class on the temporary store. arrancar builds the shared
 * settings and adds the running server's FTP host, FTP port and WebDAV URL. plugin copies those
 * settings and adds a connection type, so each test can compare what one mode writes with what a
 * plug-in built on the plain settings reads through web services. All tests share the server and
 * the store, so each one works under its own root folder.
 */
package com.briderix.gestor_documental;

import static com.briderix.gestor_documental.Almacenes.flujo;
import static com.briderix.gestor_documental.Almacenes.leer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionDatosNoEncontrados;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionServicio;
import com.briderix.framework.tools.repositorio.vo.DocumentVO;
import com.briderix.repositorio.alfresco.AutenticacionAlfresco;
import com.briderix.repositorio.alfresco.ServidorAlfresco;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Los modos FTP y WebDAV contra ServidorAlfresco, arrancado en puertos libres sobre el mismo almacén
 * que los servicios web.
 */
public class ManagerFileRepositoryAlfrescoImplFtpWebdavTest {
	/**
	 * A ClassRule, so the folder exists before arrancar and outlives every test and the server
	 * running on it; it is removed only after parar.
	 */
	@ClassRule
	public static TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Shared by all tests: started in arrancar and stopped in parar.
	 */
	private static ServidorAlfresco servidor;
	/**
	 * Base settings without TIPO_CONEXION. Every test copies them before changing anything, so its
	 * edits never reach the other tests.
	 */
	private static Properties ajustes;

	@BeforeClass
	public static void arrancar() throws Exception {
		ajustes = Almacenes.crear(carpeta.getRoot());
		// Passing ports 0 and 0 lets the server take free ports, which are read back through
		// getPuertoFtp and getPuertoWebdav.
		servidor = new ServidorAlfresco(carpeta.getRoot(), 0, 0);
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_FTP_SERVIDOR_ALFRESCO, "localhost");
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_FTP_PORT_ALFRESCO, String.valueOf(servidor.getPuertoFtp()));
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_URL_WEBDAV_SERVIDOR_ALFRESCO,
				"http://localhost:" + servidor.getPuertoWebdav() + "/alfresco/webdav");
	}

	@AfterClass
	public static void parar() throws Exception {
		servidor.parar();
	}

	/**
	 * Copies the shared settings before setting the connection type, so ajustes itself never gains
	 * TIPO_CONEXION and still builds web-service plug-ins.
	 */
	private static ManagerFileRepositoryAlfrescoImpl plugin(String tipoConexion) {
		Properties modo = new Properties();
		modo.putAll(ajustes);
		modo.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_TIPO_CONEXION, tipoConexion);
		return Almacenes.plugin(modo);
	}

	/**
	 * Guarda dos veces por la vía dada, en una carpeta y en el home; lo guardado lo ven los servicios
	 * web, con la primera versión en la 1.0.
	 */
	private void guardarYLeer(String tipoConexion, String raiz) throws Exception {
		ManagerFileRepositoryAlfrescoImpl repositorio = plugin(tipoConexion);
		// A second plug-in on the unmodified settings, so each check below reads through web
		// services what the FTP or WebDAV plug-in wrote.
		ManagerFileRepositoryAlfrescoImpl servicios = Almacenes.plugin(ajustes);
		// One uri sits three levels down, under folders n1 and n2 that do not exist yet. The other
		// sits directly in the home, e.g. "/ftp-casa.txt" for the root "/ftp".
		for (String uri : new String[] { raiz + "/n1/n2/a.txt", raiz + "-casa.txt" }) {
			repositorio.saveDocument(uri, flujo("uno"));
			repositorio.saveDocument(uri, flujo("dos"));
			assertEquals("dos", leer(repositorio.readDocument(uri, null)));
			DocumentVO info = servicios.loadInfoDocument(uri);
			// Two saves of the same uri must leave two history entries: the first at label 1.0 and
			// the current one at info.getVersion().
			assertEquals(2, info.getHistory().size());
			assertEquals("uno", leer(servicios.readDocument(uri, "1.0")));
			assertEquals("dos", leer(servicios.readDocument(uri, info.getVersion())));
		}
		DocumentVO documento = new DocumentVO();
		documento.setUri(raiz + "/vo.txt");
		// The same kind of save through the DocumentVO overload, with only the uri set.
		repositorio.saveDocument(documento, flujo("por vo"));
		assertEquals("por vo", leer(repositorio.readDocument(documento, null)));
		// n1/n2 holds only a.txt, which shows the second save replaced the document instead of
		// adding another.
		assertEquals(1, servicios.listDocument(raiz + "/n1/n2").size());
	}

	@Test
	public void ftpGuardaYLee() throws Exception {
		// Reading a missing file over FTP must raise the ExcepcionDatosNoEncontrados subtype
		// specifically. A plain ExcepcionServicio would escape the catch and fail the test.
		guardarYLeer("FTP", "/ftp");
		try {
			plugin("FTP").readDocument("/ftp/no-existe.txt", null);
			fail();
		} catch (ExcepcionDatosNoEncontrados e) {
		}
	}

	/**
	 * The same round trip over WebDAV, without the missing-document check.
	 */
	@Test
	public void webdavGuardaYLee() throws Exception {
		guardarYLeer("WEBDAV", "/dav");
	}

	/**
	 * Un documento que el servidor no guarda, porque su nombre es el de una carpeta o una carpeta
	 * de su ruta es un documento, da error y no se escribe en otro sitio.
	 */
	@Test
	public void guardarDondeElServidorNoPuedeFalla() throws Exception {
		// Both modes run with versioning off, each under its own root, e.g. "/no-FTP".
		for (String tipoConexion : new String[] { "FTP", "WEBDAV" }) {
			Properties modo = new Properties();
			modo.putAll(ajustes);
			modo.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_TIPO_CONEXION, tipoConexion);
			modo.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_VERSIONAR, "false");
			ManagerFileRepositoryAlfrescoImpl repositorio = Almacenes.plugin(modo);
			String raiz = "/no-" + tipoConexion;
			// A folder and a document are made first, so the two uris below clash with them. The
			// first names the existing folder; the second runs a path through doc.txt as if it
			// were a folder.
			repositorio.saveFolder(raiz + "/carpeta");
			repositorio.saveDocument(raiz + "/doc.txt", flujo("doc"));
			for (String uri : new String[] { raiz + "/carpeta", raiz + "/doc.txt/sub/x.txt" }) {
				try {
					// Any ExcepcionServicio counts as the expected failure; reaching fail means
					// the save was accepted.
					repositorio.saveDocument(uri, flujo("x"));
					fail(tipoConexion + " " + uri);
				} catch (ExcepcionServicio e) {
				}
			}
			// Neither the file x.txt nor the folder sub may appear one level up, directly under
			// the root. This shows the rejected save was not written somewhere else.
			assertFalse(new File(carpeta.getRoot(), "Alfresco/juan" + raiz + "/x.txt").exists());
			assertFalse(new File(carpeta.getRoot(), "Alfresco/juan" + raiz + "/sub").exists());
		}
	}

	@Test
	public void testResponde() throws Exception {
		// test() must return true with good settings, and false both with FTP port 1 and with a
		// wrong password.
		assertTrue(plugin("FTP").test());
		Properties malos = new Properties();
		malos.putAll(ajustes);
		malos.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_FTP_PORT_ALFRESCO, "1");
		assertFalse(Almacenes.plugin(malos).test());
		// putAll over the previous copy puts the good port back, so the last check fails only
		// because of the password.
		malos.putAll(ajustes);
		malos.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_PASSWORD, "otra");
		assertFalse(Almacenes.plugin(malos).test());
	}

	/**
	 * Calls the handler's saveDocumentFTP directly with a local file path, for uris in the home,
	 * in an existing folder and in folders still to be made. After each upload, and after one
	 * failed upload, it checks that the local file is no longer open.
	 */
	@Test
	public void saveDocumentFTPSubeUnFicheroLocal() throws Exception {
		File local = carpeta.newFile("local.txt");
		Files.writeString(local.toPath(), "local");
		ManagerFileRepositoryAlfrescoImpl repositorio = plugin("FTP");
		repositorio.saveFolder("/existe");
		// The handler is used outside the plug-in, so a session is first opened with
		// AutenticacionAlfresco against the web-service URL.
		new AutenticacionAlfresco().login("juan", "secreto", ajustes.getProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_URL_SERVIDOR_ALFRESCO));
		ManagerFileRepositoryAlfrescoImplHandler handler = new ManagerFileRepositoryAlfrescoImplHandler();
		for (String uri : new String[] { "/local.txt", "/existe/local.txt", "/nueva/sub/local.txt" }) {
			// Opens a fresh FTP connection for each upload and disconnects it right after.
			FTPClient ftp = repositorio.loginftp();
			handler.saveDocumentFTP(uri, local.getPath(), "juan", ftp, true);
			ftp.disconnect();
			// The file must land at Alfresco/juan plus the uri inside the store, e.g.
			// Alfresco/juan/nueva/sub/local.txt, with the missing folders created on the way.
			assertEquals("local", Files.readString(new File(carpeta.getRoot(), "Alfresco/juan" + uri).toPath()));
			assertFalse(abierto(local));
		}
		try {
			// An empty uri must fail, and the local file must be closed even then.
			handler.saveDocumentFTP("", local.getPath(), "juan", repositorio.loginftp(), true);
			fail();
		} catch (ExcepcionServicio e) {
			assertFalse(abierto(local));
		}
		repositorio.logoff();
	}

	/** Si el proceso tiene el fichero abierto, según /proc/self/fd. */
	private static boolean abierto(File fichero) throws Exception {
		// Lists the process's open descriptors under /proc/self/fd, which exists on Linux, and
		// compares each link target with the file's real path. toRealPath resolves links in the
		// temporary path so that the two paths can match, and the try block closes the directory
		// listing.
		try (Stream<Path> descriptores = Files.list(Path.of("/proc/self/fd"))) {
			for (Path descriptor : descriptores.toList())
				if (Files.isSymbolicLink(descriptor) && fichero.toPath().toRealPath().equals(Files.readSymbolicLink(descriptor)))
					return true;
		}
		return false;
	}
}
