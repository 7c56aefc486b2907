/*
 * Tests of ManagerFileRepositoryAlfrescoImpl in its default web-service mode, each on a fresh
 * temporary store with the user juan, set up in iniciar. Documents are written with saveDocument
 * through guardar. They are then checked through listing, reading, info, search and removal calls,
 * and through files placed directly in the store, such as lock markers. Uris are relative to the
 * user's home, and errors are checked by their CodigoError as well as their type. The expected
 * values pin down the rules: the first overwrite labels the old content 1.0, history is newest
 * first, and listings count only direct children.
 */
package com.briderix.gestor_documental;

import static com.briderix.gestor_documental.Almacenes.flujo;
import static com.briderix.gestor_documental.Almacenes.leer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briderix.framework.core.excepciones.CodigoError;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionDatosNoEncontrados;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionServicio;
import com.briderix.framework.tools.repositorio.vo.DocumentHistory;
import com.briderix.framework.tools.repositorio.vo.DocumentVO;
import com.briderix.framework.tools.repositorio.vo.FolderVO;
import com.briderix.repositorio.alfresco.AutenticacionAlfresco;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Los trabajos del plug-in por servicios web (sin TIPO_CONEXION) sobre un almacén del stand-in.
 */
public class ManagerFileRepositoryAlfrescoImplTest {
	/**
	 * A Rule rather than a ClassRule, so every test starts with an empty store and never sees
	 * another test's documents.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	private Properties ajustes;
	private ManagerFileRepositoryAlfrescoImpl repositorio;

	/**
	 * Runs before each test and makes new settings and a new plug-in over that test's fresh
	 * folder.
	 */
	@Before
	public void iniciar() throws Exception {
		ajustes = Almacenes.crear(carpeta.getRoot());
		repositorio = Almacenes.plugin(ajustes);
	}

	private void guardar(String uri, String texto) throws ExcepcionServicio {
		repositorio.saveDocument(uri, flujo(texto));
	}

	/**
	 * Sorts the uris so that comparisons do not depend on the order the plug-in returns them in.
	 */
	private static List<String> uris(List<DocumentVO> documentos) {
		return documentos.stream().map(DocumentVO::getUri).sorted().collect(Collectors.toList());
	}

	private static void assertCodigo(CodigoError codigo, ExcepcionServicio e) {
		assertEquals(codigo, e.getCodigoError());
	}

	@Test
	public void initDaNombreYUnaContrasenaMalaFallaConErrorIO() throws Exception {
		// The test expects init to succeed even with a wrong password; the failure comes from the
		// first real call and carries ERROR_IO.
		assertEquals("Alfresco", repositorio.getNameId());
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_PASSWORD, "otra");
		try {
			Almacenes.plugin(ajustes).listDocument("/");
			fail();
		} catch (ExcepcionServicio e) {
			assertCodigo(CodigoError.ERROR_IO, e);
		}
	}

	@Test
	public void listDocumentDaLosDocumentosDeLaCarpeta() throws Exception {
		guardar("/docs/a.txt", "hola");
		guardar("/docs/sub/b.txt", "otro");
		// There is no leading slash here: "docs" must be read like "/docs". Only direct children
		// count, so b.txt, which is inside sub, is left out.
		List<DocumentVO> documentos = repositorio.listDocument("docs");
		assertEquals(1, documentos.size());
		DocumentVO a = documentos.get(0);
		assertEquals("/docs/a.txt", a.getUri());
		// The size is the byte count of the content: "hola" is 4 bytes in UTF-8.
		assertEquals(4, a.getSize());
		assertNotNull(a.getId());
		assertNotNull(a.getDateCreation());
	}

	@Test
	public void listFolderDaACadaCarpetaSuPropioRecuento() throws Exception {
		guardar("/p/suelto.txt", "1");
		guardar("/p/llena/x.txt", "2");
		guardar("/p/llena/y.txt", "3");
		// An empty folder made with saveFolder must still be listed, with a count of 0. suelto.txt
		// is a document rather than a folder, so exactly two folders come back.
		repositorio.saveFolder("/p/vacia");
		List<FolderVO> carpetas = repositorio.listFolder("/p");
		assertEquals(2, carpetas.size());
		// The order, llena then vacia, is asserted exactly as the plug-in returns it, without
		// sorting.
		assertEquals("/p/llena", carpetas.get(0).getUri());
		assertEquals(2, carpetas.get(0).getDocuments());
		assertEquals("/p/vacia", carpetas.get(1).getUri());
		assertEquals(0, carpetas.get(1).getDocuments());
	}

	@Test
	public void listAllDocumentDaUrisRelativasConNombresDecodificados() throws Exception {
		guardar("/t/a/x.txt", "1");
		// A name with spaces, #, an apostrophe and a leading digit must come back decoded, even
		// though Document paths use ISO 9075 encoding.
		guardar("/t/Mi doc #1 l'a.txt", "2");
		guardar("/t/2024.txt", "3");
		assertEquals(List.of("/t/2024.txt", "/t/Mi doc #1 l'a.txt", "/t/a/x.txt"), uris(repositorio.listAllDocument("/t")));
	}

	@Test
	public void readDocumentLeeLaVersionActualUnaAnteriorYPorId() throws Exception {
		guardar("/r/a.txt", "uno");
		guardar("/r/a.txt", "dos");
		// A null version reads the current content, "dos". The label "1.0" reads the first save,
		// which became 1.0 when it was overwritten.
		assertEquals("dos", leer(repositorio.readDocument("/r/a.txt", null)));
		assertEquals("uno", leer(repositorio.readDocument("r/a.txt", "1.0")));
		DocumentVO porId = new DocumentVO();
		// A DocumentVO carrying only an id, taken from loadInfoDocument, reads the same versions
		// as the uri does.
		porId.setId(repositorio.loadInfoDocument("/r/a.txt").getId());
		assertEquals("dos", leer(repositorio.readDocument(porId, null)));
		assertEquals("uno", leer(repositorio.readDocument(porId, "1.0")));
	}

	@Test
	public void readDocumentRechazaLaUriVaciaYNoEncuentraLoQueNoExiste() throws Exception {
		// An empty uri fails with ERROR_IO, while a missing document fails with the
		// ExcepcionDatosNoEncontrados subtype and ERROR_DATOS_NO_ENCONTRADOS.
		try {
			repositorio.readDocument("", null);
			fail();
		} catch (ExcepcionServicio e) {
			assertCodigo(CodigoError.ERROR_IO, e);
		}
		try {
			repositorio.readDocument("/no/existe.txt", null);
			fail();
		} catch (ExcepcionDatosNoEncontrados e) {
			assertCodigo(CodigoError.ERROR_DATOS_NO_ENCONTRADOS, e);
		}
	}

	@Test
	public void loadInfoDocumentDaVersionHistorialYTamano() throws Exception {
		guardar("/i/a.txt", "uno");
		// Two saves give the current version 1.1 and the history [1.1, 1.0], newest first. The
		// size of 4 is the bytes of "tres", the current content.
		guardar("/i/a.txt", "tres");
		DocumentVO info = repositorio.loadInfoDocument("/i/a.txt");
		assertEquals("1.1", info.getVersion());
		assertEquals(List.of("1.1", "1.0"), info.getHistory().stream().map(DocumentHistory::getVersion).collect(Collectors.toList()));
		assertNotNull(info.getHistory().get(1).getDate());
		assertEquals(4, info.getSize());
		assertNotNull(info.getDateCreation());
		DocumentVO porId = new DocumentVO();
		porId.setId(info.getId());
		// The DocumentVO overload fills in the object passed to it, so porId itself gains the size
		// as well as the returned value.
		assertEquals("1.1", repositorio.loadInfoDocument(porId).getVersion());
		assertEquals(4, porId.getSize());
		try {
			// Asking for info on a folder path fails with ERROR_NO_DEFINIDO.
			repositorio.loadInfoDocument("/i");
			fail();
		} catch (ExcepcionServicio e) {
			assertCodigo(CodigoError.ERROR_NO_DEFINIDO, e);
		}
	}

	@Test
	public void saveDocumentCreaLasCarpetasYVersionaAlSobrescribir() throws Exception {
		guardar("/n1/n2/a.txt", "uno");
		guardar("/b.txt", "en casa");
		assertEquals(List.of("/n1/n2/a.txt"), uris(repositorio.listDocument("/n1/n2")));
		assertEquals("en casa", leer(repositorio.readDocument("/b.txt", null)));
		// A document saved only once has no version label. Versions appear only on overwrite, as
		// the read of "1.0" below shows.
		assertNull(repositorio.loadInfoDocument("/n1/n2/a.txt").getVersion());
		guardar("/n1/n2/a.txt", "dos");
		assertEquals("dos", leer(repositorio.readDocument("/n1/n2/a.txt", null)));
		assertEquals("uno", leer(repositorio.readDocument("/n1/n2/a.txt", "1.0")));
	}

	@Test
	public void saveDocumentSinVersionarSustituyeSinGuardarVersion() throws Exception {
		// With VERSIONAR set to false, a second save replaces the content and keeps no history:
		// the version stays null and the history is empty rather than null.
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_VERSIONAR, "false");
		repositorio = Almacenes.plugin(ajustes);
		guardar("/s/a.txt", "uno");
		guardar("/s/a.txt", "dos");
		DocumentVO info = repositorio.loadInfoDocument("/s/a.txt");
		assertNull(info.getVersion());
		assertTrue(info.getHistory().isEmpty());
		assertEquals("dos", leer(repositorio.readDocument("/s/a.txt", null)));
	}

	@Test
	public void unDocumentoBloqueadoNoSeGuardaNiSeBorra() throws Exception {
		guardar("/l/a.txt", "uno");
		// A lock is a file named by the document's id under bloqueos in the store; creating it is
		// enough to block the document.
		File bloqueo = new File(carpeta.getRoot(), "bloqueos/" + repositorio.loadInfoDocument("/l/a.txt").getId());
		bloqueo.getParentFile().mkdirs();
		assertTrue(bloqueo.createNewFile());
		try {
			// Saving a locked document fails with ERROR_IO, while removing it fails with
			// ERROR_NO_DEFINIDO. In both cases the content stays "uno".
			guardar("/l/a.txt", "dos");
			fail();
		} catch (ExcepcionServicio e) {
			assertCodigo(CodigoError.ERROR_IO, e);
		}
		try {
			repositorio.removeDocument("/l/a.txt");
			fail();
		} catch (ExcepcionServicio e) {
			assertCodigo(CodigoError.ERROR_NO_DEFINIDO, e);
		}
		assertEquals("uno", leer(repositorio.readDocument("/l/a.txt", null)));
	}

	@Test
	public void saveDocumentConIdDeCarpetaCreaOVersiona() throws Exception {
		repositorio.saveFolder("/v");
		DocumentVO documento = new DocumentVO();
		// The id is that of /v, the only folder in the home, and the uri names the new document
		// below it.
		documento.setId(repositorio.listFolder("/").get(0).getId());
		documento.setUri("/v/nuevo.txt");
		repositorio.saveDocument(documento, flujo("uno"));
		// The second save through the same object adds a version instead of a second document, so
		// the history has two entries.
		repositorio.saveDocument(documento, flujo("dos"));
		DocumentVO info = repositorio.loadInfoDocument("/v/nuevo.txt");
		assertEquals(2, info.getHistory().size());
		assertEquals("uno", leer(repositorio.readDocument("/v/nuevo.txt", "1.0")));
		assertEquals("dos", leer(repositorio.readDocument("/v/nuevo.txt", null)));
	}

	@Test
	public void saveDocumentDelHandlerSinListaSustituyeElDocumentoExistente() throws Exception {
		guardar("/m/a.txt", "uno");
		// The handler is used on its own, so a session is opened first. This saveDocument overload
		// must replace the existing document and keep the old content as version 1.0.
		new AutenticacionAlfresco().login("juan", "secreto", ajustes.getProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_URL_SERVIDOR_ALFRESCO));
		new ManagerFileRepositoryAlfrescoImplHandler().saveDocument("/m/a.txt", flujo("dos"), "juan", true);
		assertEquals("dos", leer(repositorio.readDocument("/m/a.txt", null)));
		assertEquals("uno", leer(repositorio.readDocument("/m/a.txt", "1.0")));
	}

	@Test
	public void saveDocumentVersionGuardaYDevuelveLaInformacion() throws Exception {
		guardar("/sv/a.txt", "uno");
		// saveDocumentVersion returns the new info: 1.1 after the first overwrite, then 1.2 after
		// the next. The size of 4 is "tres".
		assertEquals("1.1", repositorio.saveDocumentVersion("/sv/a.txt", flujo("dos")).getVersion());
		DocumentVO documento = new DocumentVO();
		documento.setUri("/sv/a.txt");
		DocumentVO info = repositorio.saveDocumentVersion(documento, flujo("tres"));
		assertEquals("1.2", info.getVersion());
		assertEquals(4, info.getSize());
	}

	@Test
	public void saveFolderCreaLosPadresYBajoElIdDelPadre() throws Exception {
		// The parent folders /a and /a/b are created on the way.
		repositorio.saveFolder("/a/b/c");
		assertTrue(repositorio.existPath("/a/b/c"));
		FolderVO hija = new FolderVO("/a/hija", 0);
		// The id is that of /a, the only folder in the home, so hija is created under it, and
		// listing /a then gives b and hija.
		hija.setId(repositorio.listFolder("/").get(0).getId());
		repositorio.saveFolder(hija);
		assertEquals(List.of("/a/b", "/a/hija"), repositorio.listFolder("/a").stream().map(FolderVO::getUri).collect(Collectors.toList()));
	}

	@Test
	public void removeBorraDocumentosYCarpetasPorUriYPorId() throws Exception {
		guardar("/d/a.txt", "1");
		guardar("/d/b.txt", "2");
		guardar("/e/sub/c.txt", "3");
		guardar("/f/d.txt", "4");
		// Covers each remove overload: by document uri, by a DocumentVO with only an id, by folder
		// uri together with its contents, and by a FolderVO from a listing. Only /d, now empty, is
		// left.
		repositorio.removeDocument("/d/a.txt");
		DocumentVO b = new DocumentVO();
		b.setId(repositorio.loadInfoDocument("/d/b.txt").getId());
		repositorio.removeDocument(b);
		assertTrue(repositorio.listDocument("/d").isEmpty());
		repositorio.removeFolder("/e");
		FolderVO f = repositorio.listFolder("/").stream().filter(c -> c.getName().equals("f")).findFirst().get();
		repositorio.removeFolder(f);
		assertEquals(List.of("/d"), repositorio.listFolder("/").stream().map(FolderVO::getUri).collect(Collectors.toList()));
	}

	@Test
	public void lasBusquedasEncuentranPorContenidoNombreYDescripcion() throws Exception {
		guardar("/b1/pajar.txt", "una AGUJA aquí");
		guardar("/b2/aguja.txt", "nada");
		guardar("/b2/otro.txt", "la aguja");
		// Text search ignores case: "AGUJA" in pajar.txt and "aguja" in otro.txt both match, but
		// aguja.txt, whose content is "nada", does not.
		assertEquals(2, repositorio.searchByText("aguja").size());
		assertEquals(List.of("/b2/otro.txt"), uris(repositorio.searchByTextInto("/b2", "aguja")));
		// searchByTitle returns the store's prefixed path rather than a relative uri.
		// searchByTitleInto returns relative uris and matches the partial name "aguj".
		assertEquals(List.of("/app:company_home/sys:juan/cm:b2/cm:aguja.txt"), uris(repositorio.searchByTitle("AGUJA")));
		assertEquals(List.of("/b2/aguja.txt"), uris(repositorio.searchByTitleInto("/b2", "aguj")));
		assertEquals(1, repositorio.searchByDescription("pajar").size());
	}

	@Test
	public void existPathDiceSiHayAlgoEnLaRuta() throws Exception {
		guardar("/x/a.txt", "1");
		DocumentVO documento = new DocumentVO();
		documento.setUri("/x/a.txt");
		// existPath is true for a document and for a folder alike, and false for a missing name
		// inside an existing folder.
		assertTrue(repositorio.existPath(documento));
		assertTrue(repositorio.existPath("/x"));
		assertFalse(repositorio.existPath("/x/b.txt"));
	}
}
