/*
 * Connects the framework's file-repository contract to an Alfresco server, while a helper object
 * does the actual repository work. init must run first: it copies connection settings from
 * properties into fields and points the web-service factory at the server URL. Most operations
 * open a web-service session with login, delegate to the helper and call logoff in a finally
 * block. Reads and saves also pick a transport from TIPO_CONEXION: unset means web service, "FTP"
 * uses the one FTPClient held in a field, and "WEBDAV" builds a fresh WebdavResource per call.
 */
package com.briderix.gestor_documental;

import com.briderix.framework.core.excepciones.CodigoError;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionDatosNoEncontrados;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionServicio;
import com.briderix.framework.core.util.BooleanUtils;
import com.briderix.framework.tools.repositorio.ManagerFileRepository;
import com.briderix.framework.tools.repositorio.vo.DocumentVO;
import com.briderix.framework.tools.repositorio.vo.FolderVO;
import com.briderix.repositorio.Autenticacion;
import com.briderix.repositorio.Document;
import com.briderix.repositorio.alfresco.AutenticacionAlfresco;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.alfresco.webservice.util.WebServiceFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.webdav.lib.WebdavResource;

public class ManagerFileRepositoryAlfrescoImpl extends ManagerFileRepository {
	private Log log = LogFactory.getLog(ManagerFileRepositoryAlfrescoImpl.class);
	
	//attributes
	private static final String HTTPS = "https://";
	private static final String FILESEPARADOR = "/";

	
	private Map userInfo;
	
		/**
		 * @return the userInfo
		 */
		public Map getUserInfo() {
			return userInfo;
		}

		/**
		 * @param userInfo the userInfo to set
		 */
		public void setUserInfo(Map userInfo) {
			this.userInfo = userInfo;
		}

	/**
	 * Identifier returned by getNameId for this repository implementation.
	 */
	public static final String NAME_ID="Alfresco";

	public static final String PARAM_USERNAME="USERNAME";
	public static final String PARAM_PASSWORD="PASSWORD";
	public static final String PARAM_URL_SERVIDOR_ALFRESCO="URL_SERVIDOR_ALFRESCO";
	public static final String PARAM_FTP_SERVIDOR_ALFRESCO="FTP_SERVIDOR_ALFRESCO";
	public static final String PARAM_FTP_PORT_ALFRESCO="FTP_PORT_ALFRESCO";
	public static final String PARAM_URL_WEBDAV_SERVIDOR_ALFRESCO="URL_WEBDAV_SERVIDOR_ALFRESCO";

	public static final String PARAM_VERSIONAR="VERSIONAR";
	
	/**
	 * The recognized values are exactly "FTP" and "WEBDAV", compared case-sensitively; any other
	 * non-null value makes the reads return null and the saves write nothing, without an error.
	 */
	public static final String PARAM_TIPO_CONEXION="TIPO_CONEXION";
	
	//atrributes
	private boolean versionar;
	/**
	 * A single FTP connection is shared by every call on this instance: loginftp connects and
	 * returns this same object and logoffftp disconnects it, so overlapping FTP operations on one
	 * instance use one connection.
	 */
	FTPClient ftp = new FTPClient();
	
	/**
	 * These connection settings are copied from properties by init; each stays null when its key
	 * is missing, and nothing here rejects that.
	 */
	String usuario;
	String password;
	String urlServidorAlfresco;
	String ftpServidorAlfresco;
	String ftpPuertoAlfresco;
	String urlWebDAVServidorAlfresco;
	String tipoConexion;
	
	/**
	 * Does the repository work itself; this class wraps each helper call in session handling and
	 * picks the transport argument.
	 */
	ManagerFileRepositoryAlfrescoImplHandler helper=new ManagerFileRepositoryAlfrescoImplHandler();
	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#getNameId
	 * ()
	 */
	public String getNameId() {
		return NAME_ID;
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see com.briderix.framework.tools.repositorio.ManagerFileRepository#init
	 * (java.util.Properties)
	 */
	public void init(Properties propiedades) {
		
		// Missing keys are not fatal: the checks below only log, so a bad configuration only shows
		// later, when login or a transport call fails.
		usuario = propiedades.getProperty(PARAM_USERNAME);
		password = propiedades.getProperty(PARAM_PASSWORD);		
		urlServidorAlfresco = propiedades.getProperty(PARAM_URL_SERVIDOR_ALFRESCO);
		ftpServidorAlfresco = propiedades.getProperty(PARAM_FTP_SERVIDOR_ALFRESCO);
		ftpPuertoAlfresco = propiedades.getProperty(PARAM_FTP_PORT_ALFRESCO);
		
		urlWebDAVServidorAlfresco = propiedades.getProperty(PARAM_URL_WEBDAV_SERVIDOR_ALFRESCO);
		tipoConexion = propiedades.getProperty(PARAM_TIPO_CONEXION);
		
		// Versionado de ficheros. Por defecto está activado
		String temp = propiedades.getProperty(PARAM_VERSIONAR);
		// Any non-null value, even an empty one, is handed to BooleanUtils; only a missing key
		// gets the default.
		if(temp!=null){
			log.debug("El versionado ficheros: "+temp);
			this.versionar = BooleanUtils.toBoolean(temp);
		}else{
			log.debug("El versionado de ficheros activado por defecto. Configurar la variable "+PARAM_VERSIONAR);
			this.versionar = true;
		}
		
		if(usuario==null) log.error(" ERROR: No se ha indicado un USERNAME del usuario de Alfresco.");
		if(password==null) log.error(" ERROR: No se ha indicado un PASSWORD del usuario de Alfresco.");
		if(urlServidorAlfresco==null) log.error("  No se ha indicado un URL_SERVIDOR_ALFRESCO que conecta al servidor remoto de Alfresco."); 
		else {
			// Configurar webservice con la ruta de conexión al servidor
			log.debug("Indico al webservice la url del repositorio con el que se debe conectar");
			// Called on the factory class rather than on an instance, so the endpoint is not tied
			// to this manager object; the call is skipped when the URL is missing.
			WebServiceFactory.setEndpointAddress(urlServidorAlfresco);
		}
		
		if(tipoConexion==null) log.debug("  No se ha indicado un TIPO_CONEXION al servidor remoto de Alfresco, por lo que utilizará conexión mediante webservice.");
		// Only the settings needed by the chosen transport are checked, and the match on "WEBDAV"
		// and "FTP" is exact and case-sensitive.
		if(tipoConexion!=null){
			if (tipoConexion.equals("WEBDAV")) {
				if(urlWebDAVServidorAlfresco==null) log.error("  No se ha indicado un URL_WEBDAV_SERVIDOR_ALFRESCO que conecta al servidor remoto de Alfresco via WebDAV.");
			}else if (tipoConexion.equals("FTP")) {
				if(ftpServidorAlfresco==null) log.error("  No se ha indicado un FTP_SERVIDOR_ALFRESCO que conecta por ftp al servidor remoto de Alfresco FTP.");
				if(ftpPuertoAlfresco==null) log.error("  No se ha indicado un FTP_PORT_ALFRESCO que conecta por ftp al servidor remoto de Alfresco FTP.");
			}
		}
		
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#listDocument
	 * (java.lang.String)
	 */
	public List<DocumentVO> listDocument(String uri)
			throws ExcepcionServicio {
		try {
			// login sits inside the try, so logoff runs even when login throws; an exception
			// thrown by logoff replaces any exception from the helper call.
			login();
			return helper.listDocument(uri,usuario);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#listFolder
	 * (java.lang.String)
	 */
	public List<FolderVO> listFolder(String uri)
			throws ExcepcionServicio {
		try {
			login();
			return helper.listFolder(uri,usuario);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see com.briderix.framework.tools.repositorio.ManagerFileRepository#
	 * listAllDocument(java.lang.String)
	 */
	public List<DocumentVO> listAllDocument(String uri)
			throws ExcepcionServicio {
		try {
			login();
			return helper.listAllDocument(uri,usuario);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see com.briderix.framework.tools.repositorio.ManagerFileRepository#
	 * readDocument(java.lang.String, java.lang.String)
	 */
	public InputStream readDocument(String uri, String version)
			throws ExcepcionDatosNoEncontrados, ExcepcionServicio {
		// These locals shadow the field; for FTP, loginftp still returns the shared field object.
		InputStream in=null;
		 WebdavResource rc=null;
		 FTPClient ftp=null;
		try {
			login();
			if(tipoConexion==null){
				in=helper.readDocument(uri, usuario, version);
			}else if (tipoConexion.equals("FTP")) {
					// The FTP connection opened here is still connected on return; only the save
					// methods and test call logoffftp.
					ftp=loginftp();
					in=helper.readDocument(uri, usuario, ftp);
			}else if (tipoConexion.equals("WEBDAV")) {
					try {
						rc=loginWebDAV();
					} catch (Exception e) {
						// Any failure building the WebDAV resource, including a null WebDAV URL,
						// is wrapped as ERROR_IO with the cause kept.
						throw new ExcepcionServicio(CodigoError.ERROR_IO, "Se ha producido un error en la conexión webdav", e);
					}
					in=helper.readDocument(usuario, rc,uri);
			}
			return in;
			
		} finally {
			logoff();
		}
	}
	
	public InputStream readDocument(DocumentVO document, String version)
			throws ExcepcionDatosNoEncontrados, ExcepcionServicio {
		InputStream in=null;
		 WebdavResource rc=null;
		 FTPClient ftp=null;
		try {
			login();
			
			if(tipoConexion==null){
				// Over the web service the id takes priority over the uri; when both are null
				// nothing is read and null is returned.
				if (document.getId()!=null) {
					in= helper.readDocument(document, version);	
				}else if (document.getUri()!=null) {
			
					in=helper.readDocument(document.getUri(), usuario, version);
				}
			}else if (tipoConexion.equals("FTP")) {
				ftp=loginftp();
				in=helper.readDocument(document, usuario, ftp);
			}else if (tipoConexion.equals("WEBDAV")) {
					try {
						rc=loginWebDAV();
					} catch (Exception e) {
						throw new ExcepcionServicio(CodigoError.ERROR_IO, "Se ha producido un error en la conexión webdav", e);
					}
					// WebDAV reads always go by uri, so a document that only has an id passes null
					// here.
					in=helper.readDocument(usuario, rc,document.getUri());
			}
			return in;
		} finally {
			logoff();
		}
	}
	
	/**
	 * Metadata is always loaded through the web service, whatever TIPO_CONEXION says.
	 */
	public DocumentVO loadInfoDocument(DocumentVO doc)
			throws ExcepcionServicio {
		try {
			login();
			return helper.loadInfoDocument(doc,usuario);
		} finally {
			logoff();
		}
	}
	
	public DocumentVO loadInfoDocument(String uri)
			throws ExcepcionServicio {
		try {
			login();
			return helper.loadInfoDocument(uri,usuario);
		} finally {
			logoff();
		}
	}

	// METODOS DE GRABADO DE FICHERO

	public void saveDocument(String uri, InputStream in)
			throws ExcepcionServicio {
		 FTPClient ftp=null;
		try {
			login();
			if(tipoConexion==null){
				helper.saveDocument(uri, in, usuario,versionar,null);
			}else{
				// These are two separate ifs rather than an else-if, but the values cannot both
				// match, so at most one branch runs.
				if (tipoConexion.equals("FTP")) {
					ftp=loginftp();
					// The FTP save receives the shared client and the versioning flag; the
					// connection is closed in the finally block.
					helper.saveDocument(uri, in, usuario, ftp,versionar);
				}
				if (tipoConexion.equals("WEBDAV")) {
					WebdavResource rc;
					try {
						rc = loginWebDAV();
					} catch (Exception e1) {
						// Thrown with no code, message or cause, unlike the WebDAV branch of
						// readDocument.
						throw new ExcepcionServicio();
					}
					helper.saveDocument(uri, in, usuario,  rc,versionar);
				}
			}
		} finally {
			logoff();
			// Runs after logoff, so if logoff throws, the FTP connection is not closed; the null
			// check comes first because equals on a null tipoConexion would throw.
			if(tipoConexion!=null)if(tipoConexion.equals("FTP"))logoffftp();
		}
	}

	public void saveDocument(DocumentVO document, InputStream in)
			throws ExcepcionServicio {
		 FTPClient ftp=null;
		try {
			login();
			// Unlike readDocument, the DocumentVO save hands the whole document to the helper on
			// every transport instead of choosing between id and uri here.
			if(tipoConexion==null){
				helper.saveDocument(document, in, usuario,versionar);
			}else{
				if (tipoConexion.equals("FTP")) {
					ftp=loginftp();
					helper.saveDocument(document, in, usuario, ftp,versionar);
				}
				if (tipoConexion.equals("WEBDAV")) {
					WebdavResource rc;
					try {
						rc = loginWebDAV();
					} catch (Exception e) {
						throw new ExcepcionServicio();
					}
					helper.saveDocument(document, in, usuario, rc,versionar);
				}
			}
		} finally {
			logoff();
			if(tipoConexion!=null)if(tipoConexion.equals("FTP"))logoffftp();
		}
	}
	
	public DocumentVO saveDocumentVersion(DocumentVO document, InputStream in)
			throws ExcepcionServicio {
		// This makes two separate sessions: first the save, then a fresh web-service session that
		// reloads the document's metadata, which is what gets returned.
		saveDocument(document, in);
		
		return loadInfoDocument(document);
		
	}

	public DocumentVO saveDocumentVersion(String uri, InputStream in)
			throws ExcepcionServicio {
		saveDocument(uri, in);
		
		return loadInfoDocument(uri);
		
	}
	
	/**
	 * Folders are always created through the web service, even when TIPO_CONEXION selects FTP or
	 * WebDAV.
	 */
	public void saveFolder(String uri) throws ExcepcionServicio {
		try {
			login();
			helper.saveFolder(uri,usuario);
		} finally {
			logoff();
		}
	}
	
	public void saveFolder(FolderVO folder) throws ExcepcionServicio {
		try {
			login();
			helper.saveFolder(folder,usuario);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#removeDocument
	 * (java.lang.String)
	 */
	public void removeDocument(String uri) throws ExcepcionServicio {
		try {
			login();
			// Removal always goes through the web service, and no versioning flag is involved.
			helper.removeDocument(uri, usuario);
		} finally {
			logoff();
		}
	}

	public void removeDocument(DocumentVO document) throws ExcepcionServicio {
		try {
			login();
			helper.removeDocument(document, usuario);
		} finally {
			logoff();
		}
	}
	
	public void removeFolder(FolderVO folder) throws ExcepcionServicio {
		try {
			login();
			helper.removeFolder(folder, usuario);
		} finally {
			logoff();
		}
	}
	
	public void removeFolder(String uri) throws ExcepcionServicio {
		try {
			login();
			helper.removeFolder(uri, usuario);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#searchByText
	 * (java.lang.String)
	 */
	public List<DocumentVO> searchByText(String texto)
			throws ExcepcionServicio {
		try {
			login();
			// Unlike the folder-scoped searches, the global text and title searches pass no user
			// to the helper.
			return helper.searchByText(texto);
		} finally {
			logoff();
		}
	}

	public List<DocumentVO> searchByTextInto(String folder, String texto)
			throws ExcepcionServicio {
		try {
			login();
			return helper.searchByTextInto(folder, texto,usuario);
		} finally {
			logoff();
		}
	}

	// ============================METODOS FORMATEO RUTA=================================================
	private Document formatearUri(Document document, String path) {
		String pathDoc = document.getPath();
		pathDoc = pathDoc.substring(path.length());
		pathDoc=pathDoc.replaceAll("cm:", "");
		if(pathDoc.contains("_x0020_"))
			pathDoc=pathDoc.replaceAll("_x0020_"," ");
		if(pathDoc.contains("_x0021_"))
			pathDoc=pathDoc.replaceAll("_x0021_","!");
		if(pathDoc.contains("_x0022_"))
			pathDoc=pathDoc.replaceAll("_x0022_","\"");
		if(pathDoc.contains("_x0023_"))
			pathDoc=pathDoc.replaceAll("_x0023_","#");
		if(pathDoc.contains("_x0024_"))
			pathDoc=pathDoc.replaceAll("_x0024_","\\$");
		if(pathDoc.contains("_x0025_"))
			pathDoc=pathDoc.replaceAll("_x0025_","%");
		if(pathDoc.contains("_x0026_"))
			pathDoc=pathDoc.replaceAll("_x0026_","&");
		if(pathDoc.contains("_x0027_"))
			pathDoc=pathDoc.replaceAll("_x0027_","'");
		if(pathDoc.contains("_x0028_"))
			pathDoc=pathDoc.replaceAll("_x0028_","(");
		if(pathDoc.contains("_x0029_"))
			pathDoc=pathDoc.replaceAll("_x0029_",")");
		if(pathDoc.contains("_x002c_"))
			pathDoc=pathDoc.replaceAll("_x002c_",",");
		if(pathDoc.contains("_x0030_"))
			pathDoc=pathDoc.replaceAll("_x0030_","0");
		if(pathDoc.contains("_x0031_"))
			pathDoc=pathDoc.replaceAll("_x0031_","1");
		if(pathDoc.contains("_x0032_"))
			pathDoc=pathDoc.replaceAll("_x0032_","2");
		if(pathDoc.contains("_x0033_"))
			pathDoc=pathDoc.replaceAll("_x0033_","3");
		if(pathDoc.contains("_x0034_"))
			pathDoc=pathDoc.replaceAll("_x0034_","4");
		if(pathDoc.contains("_x0035_"))
			pathDoc=pathDoc.replaceAll("_x0035_","5");
		if(pathDoc.contains("_x0036_"))
			pathDoc=pathDoc.replaceAll("_x0036_","6");
		if(pathDoc.contains("_x0037_"))
			pathDoc=pathDoc.replaceAll("_x0037_","7");
		if(pathDoc.contains("_x0038_"))
			pathDoc=pathDoc.replaceAll("_x0038_","8");
		if(pathDoc.contains("_x0039_"))
			pathDoc=pathDoc.replaceAll("_x0039_","9");
		if(pathDoc.contains("_x003d_"))
			pathDoc=pathDoc.replaceAll("_x003d_","=");
		if(pathDoc.contains("_x0040_"))
			pathDoc=pathDoc.replaceAll("_x0040_","@");
		if(pathDoc.contains("_x005b_"))
			pathDoc=pathDoc.replaceAll("_x005b_","[");
		if(pathDoc.contains("_x005d_"))
			pathDoc=pathDoc.replaceAll("_x005d_","]");
		if(pathDoc.contains("_x005e_"))
			pathDoc=pathDoc.replaceAll("_x005e_","^");
		if(pathDoc.contains("_x0060_"))
			pathDoc=pathDoc.replaceAll("_x0060_","`");
		if(pathDoc.contains("_x00aa_"))
			pathDoc=pathDoc.replaceAll("_x00aa_","ª");
		if(pathDoc.contains("_x00a1_"))
			pathDoc=pathDoc.replaceAll("_x00a1_","¡");
		if(pathDoc.contains("_x00a8_"))
			pathDoc=pathDoc.replaceAll("_x00a8_","¨");
		if(pathDoc.contains("_x00ba_"))
			pathDoc=pathDoc.replaceAll("_x00ba_","º");
		if(pathDoc.contains("_x00b4_"))
			pathDoc=pathDoc.replaceAll("_x00b4_","´");
		if(pathDoc.contains("_x00bf_"))
			pathDoc=pathDoc.replaceAll("_x00bf_","¿");

		
		document.setPath(pathDoc);
		return document;
	}
	// ============================METODOS FORMATEO RUTA=================================================
	
	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#searchByTitle
	 * (java.lang.String)
	 */
	public List<DocumentVO> searchByTitle(String titulo)
			throws ExcepcionServicio {
		try {
			login();
			return helper.searchByTitle(titulo);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#searchByTitleInto
	 * (java.lang.String, java.lang.String)
	 */
	public List<DocumentVO> searchByTitleInto(String folder, String titulo)
			throws ExcepcionServicio {
		try {
			login();
			return helper.searchByTitleInto(folder, titulo,usuario);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see
	 * com.briderix.framework.tools.repositorio.ManagerFileRepository#searchByDescription
	 * (java.lang.String)
	 */
	public List<DocumentVO> searchByDescription(String descripcion)
			throws ExcepcionServicio {
		try {
			login();
			return helper.searchByDescription(descripcion);
		} finally {
			logoff();
		}
	}

	/*
	 * (non-Javadoc)
	 * <p>
	 * @see com.briderix.framework.tools.repositorio.ManagerFileRepository#test
	 * ()
	 */
	public boolean test() {
		// Checks the web-service session and then the FTP connection regardless of TIPO_CONEXION,
		// so an unset or non-numeric FTP_PORT_ALFRESCO makes Integer.parseInt throw and the result
		// false.
		try {
			login();
			logoff();
			
			loginftp();
			logoffftp();
			
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// =============METODOS LOGIN, LOGOFF , LOGIN FTP,
	// LOGOFF FTP, LOGIN WEBDAV ==============================================

	// ============= LOGIN & LOGOFF_WEBSERVICE =======================
	private void login() throws ExcepcionServicio {
		// A fresh authenticator is created per call; the three-argument login is used whenever a
		// server URL was configured, otherwise the two-argument one.
		Autenticacion auth = new AutenticacionAlfresco();
		try {
			if(urlServidorAlfresco != null)
				auth.login(usuario, password, urlServidorAlfresco);
			else
				auth.login(usuario, password);
		} catch (Exception e) {
			// Any failure, checked or unchecked, becomes ERROR_IO with the original cause
			// attached.
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error al validar el usuario", e);
		}
	}
	
	public void logoff() throws ExcepcionServicio {
		// Logout also uses a fresh authenticator, so it needs no state kept in this class; the
		// wrapped exception below carries no cause.
		Autenticacion auth = new AutenticacionAlfresco();
		try {
			auth.logout();
		} catch (Exception e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error al deslogar el usuario");
		}
	}


	// ========= LOGIN & LOGOFF_FTP =================

	public FTPClient loginftp() throws ExcepcionServicio {	
		try {
				// The port string is parsed here, so "21" becomes 21; a null or non-numeric value
				// throws NumberFormatException, which neither catch block below handles.
				ftp.connect(ftpServidorAlfresco,Integer.parseInt(ftpPuertoAlfresco));
				// A rejected login is only printed; the client is still returned, connected but
				// not logged in.
				if (!ftp.login(usuario, password)) {
					System.out.println("error al validarme");
				}else{
					System.out.println("se ha validado correctamente FTP");

				}
		} catch (SocketException e) {
			// SocketException extends IOException, so it has to be caught first; this branch
			// rethrows without disconnecting and without the cause.
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error al validar el usuario vía FTP");
		} catch (IOException e) {
			// Other I/O failures disconnect the shared client before rethrowing, so it is not left
			// half-open for the next loginftp.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					throw new ExcepcionServicio(CodigoError.ERROR_IO,
							"Se ha producido un error al validar el usuario vía FTP");
				}
			}
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error al validar el usuario vía FTP", e);
		}
		// Returns the shared field itself, so the callers' locals refer to this.ftp.
		return ftp;
	}

	private void logoffftp() throws ExcepcionServicio {
		try {
			// The finally block disconnects whether or not logout succeeded; if both fail, the
			// disconnect exception replaces the logout one.
			ftp.logout();
		} catch (IOException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Error al deslogarse del FTP.");
		} finally {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					throw new ExcepcionServicio(CodigoError.ERROR_IO,
							"Se ha producido un error al desconectar la conexión  vía FTP");
				}
			}
		}
	}

	// ========= LOGIN & LOGOFF_WEBDAV =================
	
	private WebdavResource loginWebDAV() throws Exception {

		getUserInfo();
		String username   = usuario;
		String password   = this.password;
		String host = urlWebDAVServidorAlfresco;
 
		WebdavResource rc = null;
		// Creating web dav object
		if (host.startsWith(HTTPS)) {
			org.apache.commons.httpclient.HttpsURL url;
			try {
				url = new org.apache.commons.httpclient.HttpsURL(host);
				// The credentials travel as user info on the URL from which the resource is built.
				url.setUserinfo(username, password);
				rc = new org.apache.webdav.lib.WebdavResource(url);		
			} catch (Exception e) {
				// Rethrown unchanged; the callers wrap it into ExcepcionServicio.
				throw e;
			}
		} else {
			org.apache.commons.httpclient.HttpURL url;
			try {
				url = new org.apache.commons.httpclient.HttpURL(host);
				url.setUserinfo(username, password);
				rc = new org.apache.webdav.lib.WebdavResource(url);
			} catch (Exception e) {
				throw e;
			}	
		}
		return rc;
	}

	// =============METODOS LOGIN, LOGOFF , LOGIN FTP,
	// LOGOFF FTP, LOGIN WEBDAV ==============================================

	public boolean existPath(DocumentVO document) throws ExcepcionServicio {
		// A null document throws NullPointerException before any login.
		return existPath(document.getUri());
	}

	public boolean existPath(String uri) throws ExcepcionServicio {
			// Here login is outside the try, so a failed login skips logoff, unlike the other
			// operations.
			login();
			try {
				return helper.existPath(uri,usuario);
			} finally {
				logoff();
			}
	}
}
