package com.briderix.gestor_documental;

import static com.briderix.gestor_documental.Almacenes.flujo;
import static com.briderix.gestor_documental.Almacenes.leer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionDatosNoEncontrados;
import com.briderix.framework.tools.repositorio.vo.DocumentVO;
import com.briderix.repositorio.alfresco.AutenticacionAlfresco;
import com.briderix.repositorio.alfresco.ServidorAlfresco;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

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
	@ClassRule
	public static TemporaryFolder carpeta = new TemporaryFolder();

	private static ServidorAlfresco servidor;
	private static Properties ajustes;

	@BeforeClass
	public static void arrancar() throws Exception {
		ajustes = Almacenes.crear(carpeta.getRoot());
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
		ManagerFileRepositoryAlfrescoImpl servicios = Almacenes.plugin(ajustes);
		for (String uri : new String[] { raiz + "/n1/n2/a.txt", raiz + "-casa.txt" }) {
			repositorio.saveDocument(uri, flujo("uno"));
			repositorio.saveDocument(uri, flujo("dos"));
			assertEquals("dos", leer(repositorio.readDocument(uri, null)));
			DocumentVO info = servicios.loadInfoDocument(uri);
			assertEquals(2, info.getHistory().size());
			assertEquals("uno", leer(servicios.readDocument(uri, "1.0")));
			assertEquals("dos", leer(servicios.readDocument(uri, info.getVersion())));
		}
		DocumentVO documento = new DocumentVO();
		documento.setUri(raiz + "/vo.txt");
		repositorio.saveDocument(documento, flujo("por vo"));
		assertEquals("por vo", leer(repositorio.readDocument(documento, null)));
		assertEquals(1, servicios.listDocument(raiz + "/n1/n2").size());
	}

	@Test
	public void ftpGuardaYLee() throws Exception {
		guardarYLeer("FTP", "/ftp");
		try {
			plugin("FTP").readDocument("/ftp/no-existe.txt", null);
			fail();
		} catch (ExcepcionDatosNoEncontrados e) {
		}
	}

	@Test
	public void webdavGuardaYLee() throws Exception {
		guardarYLeer("WEBDAV", "/dav");
	}

	@Test
	public void testResponde() throws Exception {
		assertTrue(plugin("FTP").test());
		Properties malos = new Properties();
		malos.putAll(ajustes);
		malos.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_FTP_PORT_ALFRESCO, "1");
		assertFalse(Almacenes.plugin(malos).test());
		malos.putAll(ajustes);
		malos.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_PASSWORD, "otra");
		assertFalse(Almacenes.plugin(malos).test());
	}

	@Test
	public void saveDocumentFTPSubeUnFicheroLocal() throws Exception {
		File local = carpeta.newFile("local.txt");
		Files.writeString(local.toPath(), "local");
		ManagerFileRepositoryAlfrescoImpl repositorio = plugin("FTP");
		repositorio.saveFolder("/existe");
		new AutenticacionAlfresco().login("juan", "secreto", ajustes.getProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_URL_SERVIDOR_ALFRESCO));
		ManagerFileRepositoryAlfrescoImplHandler handler = new ManagerFileRepositoryAlfrescoImplHandler();
		for (String uri : new String[] { "/local.txt", "/existe/local.txt", "/nueva/sub/local.txt" }) {
			FTPClient ftp = repositorio.loginftp();
			handler.saveDocumentFTP(uri, local.getPath(), "juan", ftp, true);
			ftp.disconnect();
			assertEquals("local", Files.readString(new File(carpeta.getRoot(), "Alfresco/juan" + uri).toPath()));
		}
		repositorio.logoff();
	}
}
