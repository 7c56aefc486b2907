/*
 * Exposes list, read, save, version, search and delete operations on a document repository through
 * the com.briderix.repositorio Alfresco implementations, with commons-net FTP and a WebDAV client
 * also used to move content, and converts repository nodes into DocumentVO and FolderVO objects.
 * Callers pass a path and a user name; most entry points reject an empty path, add a leading "/"
 * and resolve it with findByPath, usually taking the first match. Saves that meet missing folders
 * climb toward the root and record the missing paths deepest first. createFolders then reverses
 * that list so parents are created before children, and the content is stored after them. FTP and
 * WebDAV targets are built from the user's home reference by formatearUserUriFTP or
 * formatearUserUriWDAV, and repository paths handed back are made home-relative by formatearUri.
 * Each call creates its own repository helpers; the fields hold only the logger, constants and the
 * overwrite flag.
 */
package com.briderix.gestor_documental;

import com.briderix.framework.core.excepciones.CodigoError;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionDatosNoEncontrados;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionServicio;
import com.briderix.framework.tools.repositorio.vo.DocumentHistory;
import com.briderix.framework.tools.repositorio.vo.DocumentVO;
import com.briderix.framework.tools.repositorio.vo.FolderVO;
import com.briderix.repositorio.Administracion;
import com.briderix.repositorio.Colaboracion;
import com.briderix.repositorio.Document;
import com.briderix.repositorio.ManipulacionContenido;
import com.briderix.repositorio.Repositorio;
import com.briderix.repositorio.User;
import com.briderix.repositorio.alfresco.AdministracionAlfresco;
import com.briderix.repositorio.alfresco.ColaboracionAlfresco;
import com.briderix.repositorio.alfresco.DocumentAlfresco;
import com.briderix.repositorio.alfresco.ManipulacionContenidoAlfresco;
import com.briderix.repositorio.alfresco.RepositorioAlfresco;
import com.briderix.repositorio.exception.DirectorioNoExisteException;
import com.briderix.repositorio.exception.GestorDocumentalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.alfresco.webservice.types.Version;
import org.alfresco.webservice.util.ContentUtils;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.webdav.lib.WebdavResource;

public class ManagerFileRepositoryAlfrescoImplHandler {
	private Log log = LogFactory.getLog(ManagerFileRepositoryAlfrescoImplHandler.class);
	/** Raíz del repositorio que precede a la ruta base del usuario en las rutas FTP */
	private final String COMPANY = "/Alfresco";
	/**
	 * Separator for every repository, FTP and WebDAV path built here; callers' paths get a leading
	 * one before any lookup.
	 */
	private static final String FILESEPARADOR = "/";
	/**
	 * Passed as the overwrite argument of the four-argument WebDAV saveDocument; nothing in this
	 * class assigns it after its initial true.
	 */
	private boolean overwrite = true;

	public ManagerFileRepositoryAlfrescoImplHandler(){}

	/**
	 * Lists the documents inside the folder at uri for usuario. For every findByPath match that is
	 * a folder, its children are fetched. ldhijos is replaced at each such match, so only the
	 * children of the last folder matched are converted. Each child becomes a DocumentVO with id,
	 * uri, size and creation date. A missing path or a repository failure is raised as
	 * ExcepcionServicio. A null lookup result, or no folder among the matches, gives an empty
	 * list.
	 */
	@SuppressWarnings("rawtypes")
	public List<DocumentVO> listDocument(String uri, String usuario)throws ExcepcionServicio{
		if (!uri.startsWith(FILESEPARADOR))
			uri = FILESEPARADOR + uri;
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<Document> ldhijos=null;
		List<DocumentVO> listaElementos=new LinkedList<DocumentVO>();
		try {
			ld=rep.findByPath(uri, usuario);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al recuperar la lista de documentos", e);
		} catch (DirectorioNoExisteException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"El directorio no existe ", e);
		}
		if (ld != null){
			Iterator it = ld.iterator();
			while (it.hasNext()) {
				Document d = (Document) it.next();
				try {
					if (rep.isFolder(d))
						ldhijos=rep.getDocuments(d.getId());
				} catch (GestorDocumentalException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Se ha producido un error al recuperar la lista de documentos que se encuentran en "+d.getName(), e);
				}
			}
			// A null ldhijos means no matched entry was a folder, and the empty list is returned.
			if (ldhijos!=null){
				Iterator itiH=ldhijos.iterator();
				while (itiH.hasNext()) {
					long size=0;
					DocumentVO dov = new DocumentVO();
					Document document = (Document) itiH.next();
					dov.setId(document.getId());
					// The slash is appended only on the first child, so every child uri is the
					// folder path plus its name: listDocument("docs", u) with a child "a.pdf"
					// gives "/docs/a.pdf".
					if (!uri.endsWith(FILESEPARADOR)){
						uri=uri+FILESEPARADOR;
					}
					dov.setUri(uri+document.getName());
					// The size arrives as text; "2048" becomes 2048L, while a null or non-numeric
					// value is stored as 0.
					if(document.getSize()!=null){
						try{
							size=Long.parseLong(document.getSize());
						}catch (NumberFormatException e) {
							size=0;
						}
					}
					dov.setSize(size);
					Date dtTmp;
					try {
				   		// Only the first ten characters, the yyyy-MM-dd part, are parsed, so any
				   		// time part after them is dropped. A createDate shorter than ten
				   		// characters makes substring throw StringIndexOutOfBoundsException, which
				   		// this catch does not handle.
				   		dtTmp=new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
				   		dov.setDateCreation(dtTmp);
					} catch (ParseException e) {
						throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
								"Fallo al formatear la fecha: ", e);
					}
					listaElementos.add(dov);
				}
				return listaElementos;
			}else return listaElementos;
		}
		else return listaElementos;
	}

	/**
	 * Lists the subfolders of the folder at uri as FolderVO objects. Each carries an id, a uri, a
	 * creation date and the document count returned by getNumDocuments. As in listDocument, only
	 * the child list of the last folder matched by findByPath is converted. An unmatched or
	 * non-folder path yields an empty list.
	 */
	@SuppressWarnings("rawtypes")
	public List<FolderVO> listFolder(String uri, String usuario)throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<FolderVO> ldhijos=null;
		List<FolderVO> listaElementos=new LinkedList<FolderVO>();
		if (!uri.startsWith(FILESEPARADOR))
			uri = FILESEPARADOR + uri;
		try {
			ld=rep.findByPath(uri, usuario);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido un error al recuperar la lista de carpetas", e);
		} catch (DirectorioNoExisteException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"El directorio no existe ", e);
		}
		if (ld != null){
			Iterator it = ld.iterator();
			while (it.hasNext()) {
				Document d = (Document) it.next();
				try{
					if (rep.isFolder(d)){
						ldhijos=rep.getFolders(d.getId());
					}
				} catch (GestorDocumentalException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
							"Se ha producido un error al recuperar la lista de carpetas que se encuentran en "+d.getName(), e);
				}
			}
			if (ldhijos!=null){
				Iterator itiH=ldhijos.iterator();
				while (itiH.hasNext()) {
					// Each FolderVO carries the number of documents in that child folder. The uri
					// given to the constructor is overwritten by the child path below.
					Document document = (Document) itiH.next();
					FolderVO fov;
					try {
						fov = new FolderVO(uri,rep.getNumDocuments(document.getId()).intValue());
					} catch (GestorDocumentalException e) {
						throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
								"Se ha producido un error al recuperar la lista de carpetas que se encuentran en "+document.getName(), e);
					}
					fov.setId(document.getId());
					if (!uri.endsWith(FILESEPARADOR))
						uri=uri+FILESEPARADOR;
						// This call and the date parse below run for every child; only the slash
						// append above depends on the if.
						fov.setUri(uri+document.getName());
						Date dtTmp;
						try {
							dtTmp=new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
							fov.setDateCreation(dtTmp);
						} catch (ParseException e) {
							throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
									"Fallo al formatear la fecha: ", e);
						}
					listaElementos.add(fov);
				}
				return listaElementos;
			}
			else return listaElementos;
		}
		else return listaElementos;
	}

	/**
	 * Lists documents below the folder at uri through getAllDocuments. Each uri is made relative
	 * to the user's home by formatearUri instead of being built from the requested path. Only the
	 * documents of the last folder matched by findByPath are converted. Size and date follow the
	 * same rules as in listDocument.
	 */
	@SuppressWarnings("rawtypes")
	public List<DocumentVO> listAllDocument(String uri, String usuario)throws ExcepcionServicio{
		if (!uri.startsWith(FILESEPARADOR)) 
			uri = FILESEPARADOR + uri;
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<Document> ldhijos=null;
		List<DocumentVO> listaElementos=new LinkedList<DocumentVO>();
		String path="";
		try {
			ld=rep.findByPath(uri, usuario);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al recuperar la lista de documentos", e);
		} catch (DirectorioNoExisteException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"El directorio no existe ", e);
		}
		if (ld != null){
			Iterator it = ld.iterator();
			while (it.hasNext()){
				Document d = (Document) it.next();
				path=d.getPath();
				try {
					if (rep.isFolder(d))
						ldhijos=rep.getAllDocuments(d.getId());
				} catch (GestorDocumentalException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
							"Se ha producido un error al recuperar la lista de documentos que se encuentran en "+d.getName(), e);
				}
			}
			if (ldhijos!=null){
				Iterator itiH=ldhijos.iterator();
				while (itiH.hasNext()) {
					long size=0;
					DocumentVO dov = new DocumentVO();
					Document document = (Document) itiH.next();
					// formatearUri strips the user's home prefix and the cm: markers from the
					// repository path and writes the result back into this Document, which getPath
					// then reads below.
					document=formatearUri(document,path,usuario);
					dov.setId(document.getId());
					dov.setUri(document.getPath());
					if(document.getSize()!=null){
						try{
							size=Long.parseLong(document.getSize());
						}catch (NumberFormatException e) {
							size=0;
						}
					}
					dov.setSize(size);
					Date dtTmp;
					try {
				   		dtTmp=new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
				   		dov.setDateCreation(dtTmp);
					} catch (ParseException e) {
						throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
								"Fallo al formatear la fecha: ", e);
					}
					listaElementos.add(dov);
				}
				return listaElementos;
			}
			else return listaElementos;
		}
		else return listaElementos;
	}

	/**
	 * Opens the content of the document at uri. The first node returned by findByPath supplies the
	 * id. With a version label that version is downloaded; otherwise the one-argument download is
	 * used. No match and a missing directory both raise ExcepcionDatosNoEncontrados, and other
	 * repository failures become ExcepcionServicio. An empty or null uri is rejected with ERROR_IO
	 * before any lookup.
	 */
	public InputStream readDocument(String uri, String usuario, String version)throws ExcepcionDatosNoEncontrados, ExcepcionServicio{
		InputStream in=null;
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		Repositorio rep=new RepositorioAlfresco();
		if (!StringUtils.isEmpty(uri)) {
			//Se comprueba si la cadena comienza por /
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
			List<Document> ld=null;
			try {
				ld=rep.findByPath(uri, usuario);
				String id=null;
				// When the path resolves to several nodes, only the first is read.
				if (!ld.isEmpty()){
					id = ld.get(0).getId();
				}
				if (id!=null){
					if (version!=null){
						in=man.downloadFileInputStream(id, version);
					}else in=man.downloadFileInputStream(id);
				}else throw new ExcepcionDatosNoEncontrados(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,"No se han encontrado los datos");
				return in;
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
						"Se ha producido un error al recuperar el docuemento", e);
			} catch (DirectorioNoExisteException e) {
				throw new ExcepcionDatosNoEncontrados(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,
						"El documento no existe", e);
			}
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}

	/**
	 * Reads the document at uri over an already connected FTP client instead of the web service.
	 * The uri is resolved under the user's FTP home path, the client moves into the file's
	 * directory, and the file is retrieved by name. A refused directory or a null stream raises
	 * ExcepcionDatosNoEncontrados. A failure to resolve the user's home raises ExcepcionServicio
	 * with ERROR_IO.
	 */
	public InputStream readDocument(String uri, String usuario, FTPClient ftp)throws ExcepcionDatosNoEncontrados, ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		if(!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
			try {
				// The uri is resolved as the FTP save does: flattened, then under COMPANY and the
				// user's home. Binary mode keeps the bytes unchanged. "/a/b/c.txt" is split into
				// directory "/a/b" and name "c.txt". The caller owns the returned stream. With
				// commons-net, the transfer is finished by closing the stream and calling
				// completePendingCommand before the client sends another command.
				uri=COMPANY+formatearUserUriFTP(rep.findPathUserHome(usuario))+formatPathFTP(uri);
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				String nombre= uri.substring(uri.lastIndexOf("/") + 1);
				String rutaftpLecturas=uri.substring(0,uri.lastIndexOf("/"));
				boolean rutaOk=ftp.changeWorkingDirectory(rutaftpLecturas);
				if (rutaOk){
					InputStream in = ftp.retrieveFileStream(nombre);
					if(in!=null)
					return in;
					else throw new ExcepcionDatosNoEncontrados(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,"No se ha encontrado la ruta de carpetas");
				}else throw new ExcepcionDatosNoEncontrados(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,"No se ha encontrado la ruta de carpetas");
			} catch (IOException e) {
				// An IOException from the FTP client is reported as not-found data, with its text
				// appended to the message instead of kept as the cause.
				throw new ExcepcionDatosNoEncontrados(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,
						"No se ha encontrado la cadena a descargar: "+e);
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_IO,
						"No se ha encontrado el path base del usuario introducido",e);
			}
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}

	/**
	 * Only the value object's uri is used; its id plays no part in the FTP read.
	 */
	public InputStream readDocument(DocumentVO document, String usuario, FTPClient ftp)throws ExcepcionDatosNoEncontrados, ExcepcionServicio{
		return readDocument(document.getUri(),usuario,ftp);
	}

	/**
	 * Downloads by the value object's id without any path lookup, so the uri is never consulted. A
	 * null version uses the one-argument download, and a null id raises
	 * ExcepcionDatosNoEncontrados.
	 */
	public InputStream readDocument(DocumentVO documento, String version)throws ExcepcionDatosNoEncontrados, ExcepcionServicio{
		InputStream in=null;
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		if (documento.getId() != null){
			try{	if (version!=null)
					in=man.downloadFileInputStream(documento.getId(),version);
				else in=man.downloadFileInputStream(documento.getId());
				return in;
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
						"Se ha producido un error al recuperar el docuemento", e);
			}
		}else throw new ExcepcionDatosNoEncontrados(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,"No se ha encontrado la cadena a descargar: ");
	}

	/**
	 * Fills doc with the current version label, the version history, the size and the creation
	 * date read from the repository. With an id, the node is fetched by findById and doc itself is
	 * updated and returned. Without one, the path overload is called with doc's uri, and the new
	 * DocumentVO it builds is returned in place of doc.
	 */
	@SuppressWarnings("rawtypes")
	public DocumentVO loadInfoDocument(DocumentVO doc, String usuario) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		try{
			String idDoc=doc.getId();
			if (idDoc!=null){
				Document document = rep.findById(idDoc);
				doc.setVersion(document.getActualVersion());
				// Each history entry is read as an Alfresco web service Version. Its label and
				// creation time become one DocumentHistory, in the order getHistory returns them.
				List listaVersiones=man.getHistory(idDoc);
				List<DocumentHistory> listadoDocumentosHistórico=new LinkedList<DocumentHistory>();
				Iterator it=listaVersiones.iterator();
				while(it.hasNext()){
					Version version=(Version) it.next();
					DocumentHistory dh=new DocumentHistory(version.getLabel(),version.getCreated().getTime());
					listadoDocumentosHistórico.add(dh);
				}
				doc.setHistory(listadoDocumentosHistórico);
				long size=0;
				if(document.getSize()!=null){
					try{
						size=Long.parseLong(document.getSize());
					}catch (NumberFormatException e) {
						size=0;
					}
				}
				doc.setSize(size);
				Date dtTmp;
				try {
					dtTmp=new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
					doc.setDateCreation(dtTmp);
					return doc;
				} catch (ParseException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Fallo al formatear la fecha: ", e);
				}
			}
			// Reached only when doc has no id.
			doc=loadInfoDocument(doc.getUri(),usuario);
			return doc;
		}catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al cargar la información del documento", e);
		}
	}

	/**
	 * Builds a DocumentVO for the document at uri: id, current version, the normalised uri,
	 * history, size and creation date. The path must resolve to exactly one node, or a bare
	 * ExcepcionServicio is thrown. That node being a folder also raises ExcepcionServicio. A null
	 * lookup result returns an empty DocumentVO, and an empty uri is rejected with ERROR_IO.
	 */
	@SuppressWarnings("rawtypes")
	public DocumentVO loadInfoDocument(String uri, String usuario) throws ExcepcionServicio{
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
			Repositorio rep=new RepositorioAlfresco();
			ManipulacionContenido man=new ManipulacionContenidoAlfresco();
			List<Document> ld=null;
			DocumentVO dov=new DocumentVO();
			try {
				ld=rep.findByPath(uri, usuario);
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
						"Se ha producido un error al cargar la información de un documento", e);
			} catch (DirectorioNoExisteException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,
						"El directorio no existe ", e);
			}
			if (ld != null){
				Iterator it = ld.iterator();
				// Zero matches fail here just as several do, before the loop starts, so the loop
				// below handles exactly one node.
				if(ld.size() != 1){
					throw new ExcepcionServicio();
				}
				while (it.hasNext()) {
					Document document = (Document) it.next();
					try {
						// This ExcepcionServicio is not caught by the GestorDocumentalException
						// handler below and reaches the caller unchanged.
						if (rep.isFolder(document))
							throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
									"Se trata de una carpeta no de un documento");
						else {
							long size=0;
							String id=document.getId();
							dov.setId(id);
							dov.setVersion(document.getActualVersion());
							dov.setUri(uri);
							List listaVersiones=man.getHistory(id);
							List<DocumentHistory> listadoDocumentosHistórico=new LinkedList<DocumentHistory>();
							Iterator itHis=listaVersiones.iterator();
							while(itHis.hasNext()){
								Version version=(Version) itHis.next();
								DocumentHistory dh=new DocumentHistory(version.getLabel(),version.getCreated().getTime());
								listadoDocumentosHistórico.add(dh);
							}
							dov.setHistory(listadoDocumentosHistórico);
							if(document.getSize()!=null){
								try{
									size=Long.parseLong(document.getSize());
								}catch (NumberFormatException e) {
									size=0;
								}
							}
							dov.setSize(size);
							Date dtTmp;
							try {
								dtTmp=new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
								dov.setDateCreation(dtTmp);
							} catch (ParseException e) {
								throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
										"Fallo al formatear la fecha: ", e);
							}
						}
					} catch (GestorDocumentalException e) {
						throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
								"Se ha producido un error al cargar la información del documento", e);
					}
				}
				return dov;
			}else return dov;
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}

	/**
	 * Saves the stream at uri, creating missing folders. Each DirectorioNoExisteException drops
	 * the last segment, records the dropped path in aux and recurses with the parent, so aux fills
	 * deepest first. When a lookup succeeds with aux still null, the document exists and its
	 * content is replaced. Otherwise createDocumentAndFolders builds the recorded folders and then
	 * the document. Example: saving "/a/b/c.txt" with only "/a" present gives aux ["/a/b/c.txt",
	 * "/a/b"], and creation then starts from "/a".
	 */
	@SuppressWarnings("rawtypes")
	public void saveDocument(String uri, InputStream in, String usuario, boolean versionar, List<DocumentVO> aux) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		String nombre=uri, id=null;
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
		}else if (StringUtils.isEmpty(uri)& aux==null){
			throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
		}
		try {
			ld=rep.findByPath(uri, usuario);
			// A lookup that returns an empty list without throwing changes nothing, and the method
			// returns normally.
			if (!ld.isEmpty()){
				id = ld.get(0).getId();
				// aux null means no segment was missing, so the document already exists at uri;
				// only its content is replaced, versioned or not as versionar asks.
				if (aux==null){
					nombre=StringUtils.substringAfterLast(uri, FILESEPARADOR);
					//Se modifica el contenido del documento existente
					modificarContenido(id,in,nombre,versionar);
				}else createDocumentAndFolders(aux, in, usuario, versionar);
			}
		} catch (GestorDocumentalException e1) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al crear la estructura de carpetas", e1);
		} catch (DirectorioNoExisteException e1) {
			nombre=StringUtils.substringAfterLast(uri, FILESEPARADOR);
			// An empty last segment, as with a trailing "/", is not recorded; the uri is cleared
			// and the lookup retried with "".
			if (nombre.equals("")) uri="";else{
				uri=uri.substring(0,uri.lastIndexOf('/'));
				if (aux==null)aux=new LinkedList<DocumentVO>();
				DocumentVO d=new DocumentVO();
				d.setUri(uri+FILESEPARADOR+nombre);
				aux.add(d);
			}
			// The recursion ends when a lookup succeeds or raises GestorDocumentalException.
			saveDocument(uri, in, usuario, versionar,aux);
		}
	}

	/**
	 * Saves the stream at uri, starting with no pending folder list. If the path exists and its
	 * first match has an id, modificarContenido replaces that document's content. A missing path
	 * records the missing segment and hands over to the five-argument saveDocument, which keeps
	 * climbing and then creates the folders and the document. An empty or null uri is rejected
	 * with ERROR_IO.
	 */
	@SuppressWarnings("rawtypes")
	public void saveDocument(String uri, InputStream in, String usuario, boolean versionar)throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<DocumentVO> aux=null;
		List<Document> ld=null;
		String nombre=uri, id=null;
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
		}else if (StringUtils.isEmpty(uri)& aux==null){
			throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
		}
		try {
			ld=rep.findByPath(uri, usuario);
			if (!ld.isEmpty()){
				id = ld.get(0).getId();
				if (id!=null){
					nombre=StringUtils.substringAfterLast(uri, FILESEPARADOR);
					//Se modifica el contenido del documento existente
					modificarContenido(id,in,nombre,versionar);
				}else {//Creo el documento y la carpeta donde se encuentra
					if (aux==null)aux=new LinkedList<DocumentVO>();
					DocumentVO d=new DocumentVO();
					d.setUri(uri+FILESEPARADOR+nombre);
					aux.add(d);
					saveDocument(uri, in, usuario, versionar,aux);
				}
			}
		} catch (GestorDocumentalException e1) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al crear la estructura de carpetas", e1);
		} catch (DirectorioNoExisteException e1) {
			nombre=StringUtils.substringAfterLast(uri, FILESEPARADOR);
			if (nombre.equals("")) uri="";else{
				uri=uri.substring(0,uri.lastIndexOf('/'));
				if (aux==null)aux=new LinkedList<DocumentVO>();
				DocumentVO d=new DocumentVO();
				d.setUri(uri+FILESEPARADOR+nombre);
				aux.add(d);
			}
			saveDocument(uri, in, usuario, versionar,aux);
		}
	}

	/**
	 * Stores the stream as a new child of the folder whose id is given. nombre is used for all
	 * three name arguments of createContent, and false is passed as its last argument. The whole
	 * stream is read into memory first. Any failure, whether reading or storing, becomes
	 * ExcepcionServicio with ERROR_IO.
	 */
	private void crearContenidoSinVersion(String id,InputStream in,String nombre) throws ExcepcionServicio{
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		byte[] bytes=null;
		try {
			bytes = ContentUtils.convertToByteArray(in);
			man.createContent(id, nombre, nombre, nombre, bytes, false);
		} catch (Exception e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO, "Se ha producido un error al crear el contenido",e);
		}
	}

	/**
	 * Replaces the content of node id with the whole stream, read into memory first. With
	 * versionar, the five-argument updateContent is called with a null fourth argument and true;
	 * otherwise the three-argument form is used. Any exception becomes ExcepcionServicio with
	 * ERROR_IO.
	 */
	private void modificarContenido(String id,InputStream in,String nombre,boolean versionar) throws ExcepcionServicio{
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		byte[] bytes=null;
		try {
			bytes = ContentUtils.convertToByteArray(in);
			if (versionar)
			man.updateContent(id, bytes, nombre,null,versionar);
			else man.updateContent(id, bytes, nombre);
		} catch (Exception e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO, "Se ha producido un error al modificar el contenido",e);
		}
	}

	/**
	 * With an id, the stream is uploaded directly through uploadFile, using that id and the value
	 * object's name. Without one, the uri path is saved through the five-argument saveDocument
	 * with no pending folders. A GestorDocumentalException from the upload retries it through
	 * uploadFileVersion. That method treats the same id as the folder holding a document named
	 * getName().
	 */
	public void saveDocument(DocumentVO documento, InputStream in, String usuario, boolean versionar)throws ExcepcionServicio{
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		try {
			if (documento.getId()!=null)
				man.uploadFile(documento.getId(), documento.getName(), in);
			else{
				String uri=documento.getUri();
				if (!StringUtils.isEmpty(uri)){
					if (!uri.startsWith(FILESEPARADOR)){
						uri = FILESEPARADOR + uri;
					}
				}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
				saveDocument(uri, in, usuario, versionar,null);
			}
		} catch (GestorDocumentalException e) {
			uploadFileVersion(documento.getId(), documento.getName(), in);
		}
	}

	/**
	 * Saves the stream at uri over an open FTP client. The path is flattened by formatPathFTP and
	 * then looked up in the repository. If it exists, the file is stored in its parent directory
	 * under COMPANY and the user's FTP home; versionar prepares the existing document first when
	 * versionar is true. If it does not exist, the five-argument subirFicheroFTP receives the home
	 * path and the parent's folder names, so it can create the missing folders before storing.
	 */
	@SuppressWarnings("rawtypes")
	public void saveDocument(String uri, InputStream in, String usuario,
			FTPClient ftp, boolean versionar) throws ExcepcionServicio {
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
			Repositorio rep=new RepositorioAlfresco();
			// The repository lookup and the FTP path both use the flattened form:
			// "/Informes/año.txt" becomes "/Informes/ano.txt".
			uri=formatPathFTP(uri);
			String nombre = StringUtils.substringAfterLast(uri, FILESEPARADOR);

			try{
				// The result is not needed; only whether DirectorioNoExisteException is thrown
				// decides which branch runs.
				rep.findByPath(uri, usuario);
				String cadenaBase=formatearUserUriFTP(rep.findPathUserHome(usuario));
				uri=uri.substring(0,uri.lastIndexOf('/'));
				String uriaux=COMPANY+cadenaBase+uri;
				// A file directly under the home leaves an empty parent, which becomes "/" for the
				// lookup inside versionar.
				if (versionar)
					versionar(StringUtils.defaultIfEmpty(uri,FILESEPARADOR),nombre,usuario);
				subirFicheroFTP(uriaux,nombre,in,ftp);
			}catch(GestorDocumentalException e){
				throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS, 
						"se ha producido una excepción", e);
			} catch (DirectorioNoExisteException e) {
				try{
					String cadenaBase=formatearUserUriFTP(rep.findPathUserHome(usuario));
					String uriaux=COMPANY+cadenaBase;
					uri=uri.substring(0,uri.lastIndexOf('/'));
					// "/a/b/c.txt" gives uri "/a/b" and the folder list ["a", "b"], root first.
					List<String> listaCarpetas=devolverListaCarpetas(uri);
					subirFicheroFTP(uriaux,nombre,in,ftp,listaCarpetas);
				}catch(GestorDocumentalException ex){
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
							"se ha producido una excepción al subir el fichero", ex);
				}
			}
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}

	/**
	 * WebDAV counterpart of the FTP save; the path is used as given, without formatPathFTP. If it
	 * exists, the full path below the user's WebDAV home is PUT, after versionar when versionar is
	 * true. If not, the parent's folder names go to the six-argument saveDocument, which creates
	 * each missing collection before the PUT. Repository failures, and connection errors in the
	 * missing-path branch, are raised with ERROR_DATOS_NO_ENCONTRADOS.
	 */
	@SuppressWarnings("rawtypes")
	public void saveDocument(String uri, InputStream in, String usuario,
			WebdavResource rc, boolean versionar) throws ExcepcionServicio {
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR))
				uri = FILESEPARADOR+uri;
			Repositorio rep=new RepositorioAlfresco();
			String nombre = StringUtils.substringAfterLast(uri, FILESEPARADOR);
			try{
				rep.findByPath(uri, usuario);
				String cadenaBase=formatearUserUriWDAV(rep.findPathUserHome(usuario));
				// The file name stays in uriaux here, because the four-argument saveDocument
				// splits it off itself.
				String uriaux=cadenaBase+uri;
				uri=uri.substring(0,uri.lastIndexOf('/'));
				if (versionar)
					versionar(StringUtils.defaultIfEmpty(uri,FILESEPARADOR),nombre,usuario);
				saveDocument(rc,in,uriaux,this.overwrite);
			}catch(GestorDocumentalException e){
				throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS, 
						"se ha producido una excepción", e);
			} catch (DirectorioNoExisteException e) {
				try{
					String cadenaBase=formatearUserUriWDAV(rep.findPathUserHome(usuario));
					String uriaux=cadenaBase;
					uri=uri.substring(0,uri.lastIndexOf('/'));
					List<String> listaCarpetas=devolverListaCarpetas(uri);
					saveDocument(rc,in,uriaux,this.overwrite,listaCarpetas,nombre);
				}catch(GestorDocumentalException ex){
					throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,
							"se ha producido una excepción al salvar el documento", ex);
				} catch (DirectorioNoExisteException em) {
					throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,
							"se ha producido una excepción al salvar el documento", em);
				}
			}
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}

	/**
	 * Flattens a path for FTP use. The listed accented vowels and ñ/Ñ become plain letters, and
	 * the listed punctuation becomes "_". "/" and "." are kept, so folders and the extension
	 * survive, and spaces are left as they are. Example: "/Facturas (2)/nota:ñ.pdf" becomes
	 * "/Facturas _2_/nota_n.pdf".
	 */
	private String formatPathFTP(String ruta) {
		ruta = ruta.replaceAll("á", "a");
		ruta = ruta.replaceAll("é", "e");
		ruta = ruta.replaceAll("í", "i");
		ruta = ruta.replaceAll("ó", "o");
		ruta = ruta.replaceAll("ú", "u");
		ruta = ruta.replaceAll("Á", "A");
		ruta = ruta.replaceAll("É", "E");
		ruta = ruta.replaceAll("Í", "I");
		ruta = ruta.replaceAll("Ó", "O");
		ruta = ruta.replaceAll("Ú", "U");
		ruta = ruta.replaceAll("ä", "a");
		ruta = ruta.replaceAll("ë", "e");
		ruta = ruta.replaceAll("ï", "i");
		ruta = ruta.replaceAll("ö", "o");
		ruta = ruta.replaceAll("ü", "u");
		ruta = ruta.replaceAll("Ä", "A");
		ruta = ruta.replaceAll("Ë", "E");
		ruta = ruta.replaceAll("Ï", "I");
		ruta = ruta.replaceAll("Ö", "O");
		ruta = ruta.replaceAll("Ü", "U");
		ruta = ruta.replaceAll("ñ", "n");
		ruta = ruta.replaceAll("Ñ", "N");
		ruta = ruta.replaceAll("~", "_");
		ruta = ruta.replaceAll("!", "_");
		ruta = ruta.replaceAll("¡", "_");
		ruta = ruta.replaceAll("%", "_");
		ruta = ruta.replaceAll("=", "_");
		ruta = ruta.replaceAll("¬", "_");
		ruta = ruta.replaceAll("&", "_");
		// replaceAll takes a regular expression, so "$" must be escaped. "?", "[", "(" and ")" use
		// the char form of replace, which needs no escaping.
		ruta = ruta.replaceAll("\\$", "_");
		ruta = ruta.replace('?', '_');
		ruta = ruta.replaceAll("¿", "_");
		ruta = ruta.replaceAll(",", "_");
		ruta = ruta.replaceAll("º", "_");
		ruta = ruta.replaceAll(",", "_");
		ruta = ruta.replace('[', '_');
		ruta = ruta.replaceAll("]", "_");
		ruta = ruta.replaceAll(":", "_");
		ruta = ruta.replaceAll(";", "_");
		ruta = ruta.replaceAll("@", "_");
		ruta = ruta.replace('(','_');
		ruta = ruta.replace(')','_');
		return ruta;
	}

	/**
	 * Prepares the document nombre inside folder uri for a versioned overwrite. The folder's first
	 * match supplies the id in which getIdDocumento finds the child named nombre. If that document
	 * is not locked and not yet versionable, a history is created for it with an initial label. A
	 * locked document raises ExcepcionServicio with ERROR_IO. Repository failures and a missing
	 * folder are wrapped as ExcepcionServicio too.
	 */
	@SuppressWarnings("rawtypes")
	private void versionar(String uri, String nombre, String usuario) throws ExcepcionServicio {
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
			Colaboracion col=new ColaboracionAlfresco();
			Repositorio rep=new RepositorioAlfresco();
			ManipulacionContenido man=new ManipulacionContenidoAlfresco();
			List<Document> listDoc=null;
			try {
				listDoc=rep.findByPath(uri, usuario);
				String idDoc=getIdDocumento(listDoc.get(0).getId(),nombre);
				boolean versionable=man.checkVersionable(idDoc);
				// The lock is checked before any change, so a locked document is left untouched.
				if (!col.lockStatus(idDoc)){
					if(!versionable)
						man.createHistory(idDoc, "Version Inicial del documento "+nombre);
				}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se puede realizar la operación, el Documento "+nombre+" se encuentra en estado bloqueado");
			}catch (GestorDocumentalException ex) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
						"se ha producido una excepción al versionar el documento", ex);
			} catch (DirectorioNoExisteException edn) {
				throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,
						"se ha producido una excepción al salvar el documento", edn);
			}
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}

	/**
	 * Normalises the value object's uri and hands it to the FTP saveDocument. Every
	 * ExcepcionServicio, including the empty-uri one raised here, is rethrown wrapped with
	 * ERROR_NO_DEFINIDO, so callers see that code instead of the inner one.
	 */
	public void saveDocument(DocumentVO documento, InputStream in, String usuario,
							FTPClient ftp,boolean versionar) throws ExcepcionServicio{
		try{
			String uri=documento.getUri();
			if (!StringUtils.isEmpty(uri)){
				if (!uri.startsWith(FILESEPARADOR)){
					uri = FILESEPARADOR + uri;
				}
			}else throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"No se admite el campo vacio para una URI");
			saveDocument(uri, in, usuario, ftp,versionar);
		}catch(ExcepcionServicio e){
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
				"Se ha producido una excepción al salvar el documento ",e);
		}
	}

	/**
	 * Same as the FTP form but over WebDAV. Passing the raw getUri() is enough, because the callee
	 * adds the leading slash itself. Every ExcepcionServicio is rewrapped with ERROR_NO_DEFINIDO.
	 */
	public void saveDocument(DocumentVO documento, InputStream in, String usuario,
							WebdavResource rc,boolean versionar) throws ExcepcionServicio{
		try{
			String uri=documento.getUri();
			if (!StringUtils.isEmpty(uri)){
				if (!uri.startsWith(FILESEPARADOR)){
					uri = FILESEPARADOR + uri;
				}
			}else throw new ExcepcionServicio(CodigoError.ERROR_IO, 
					"No se admite el campo vacio para una URI");
			saveDocument(documento.getUri(), in, usuario, rc,versionar);
		}catch(ExcepcionServicio e){
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
				"Se ha producido una excepción al salvar el documento ",e);
		}
	}

	//Guarda un fichero local en el repositorio via FTP
	@SuppressWarnings("rawtypes")
	public void saveDocumentFTP(String uri, String localUri, String usuario,
			FTPClient ftp,boolean versionar) throws ExcepcionServicio {
		// Saves the local file at localUri to uri, choosing the channel by where the parent sits.
		// It walks up uri one segment per pass until the file is saved or no "/" is left. An
		// existing folder parent receives the file through FTP, or through uploadFile when that
		// folder is the user's home. Missing levels are collected in aux, deepest first, and after
		// the walk createDocumentAndFolders creates them and saves through FTP. The local stream
		// is closed in finally, and a failure to close is raised as ExcepcionServicio.
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		InputStream in;
		try {
			in = new FileInputStream(new File(localUri));
		} catch (FileNotFoundException e1) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido una excepción al salvar el documento via FTP", e1);
		}
		try {
			List<DocumentVO> aux=null;
			Document doc=new DocumentAlfresco();
			Repositorio rep=new RepositorioAlfresco();
			List<Document> ld=null;
			String id=null;
			// The home id is the text after the last "/" of the user's home reference, compared
			// below with each parent's id.
			String userId=getIdHomeUsuario(usuario);
			boolean docsalvado=true;
			int contador=0;
			String nombre=uri;
			if (!StringUtils.isEmpty(uri)){
				if (!uri.startsWith(FILESEPARADOR)){
					uri = FILESEPARADOR + uri;
				}
			}else throw new ExcepcionServicio(CodigoError.ERROR_IO, 
					"No se admite el campo vacio para una URI");
			// Example: "/a/b/c.txt" with "/a" present and "/a/b" missing. Pass one looks up
			// "/a/b", fails, and records "/a/b/c.txt". Pass two finds folder "/a", counts it, and,
			// since aux is already set, records "/a/b". Once contador reaches 2, found folders add
			// no more entries.
			while(uri.contains("/") && docsalvado){
				if (uri.contains("/")){
					nombre=StringUtils.substringAfterLast(uri, "/");
					uri=uri.substring(0,uri.lastIndexOf('/'));
				}
				try {
					ld=rep.findByPath(uri, usuario);
					if (!ld.isEmpty()){
						doc=ld.get(0);
						id = ld.get(0).getId();
						if (rep.isFolder(doc))
							contador++;
					}

					// The parent's id is compared with the last segment of the user's home reference.
					// A parent that is the home folder is written through the web service. Any other
					// existing folder is written through FTP, under COMPANY and the user's home.
					if (id.equals(userId)==false && aux==null && rep.isFolder(doc)){
						subirFicheroFTP(COMPANY+formatearUserUriFTP(rep.findPathUserHome(usuario))+uri, nombre, in, ftp);
						docsalvado=false;
					}else if (id.equals(userId) && aux==null && rep.isFolder(doc)){
						man.uploadFile(id, nombre, in);
						docsalvado=false;
					}else{
						if (contador<2){
							if (aux==null)aux=new LinkedList<DocumentVO>();
							DocumentVO d=new DocumentVO();
							d.setUri(uri+"/"+nombre);
							aux.add(d);
						}
					}
				} catch (GestorDocumentalException e) {
					//Se sube el documento como nueva version
					uploadFileVersion(id, nombre, in);
					docsalvado=false;
				} catch (DirectorioNoExisteException e) {
					// A missing parent records the path one level below it, and the walk continues
					// upward.
					if (aux==null)aux=new LinkedList<DocumentVO>();
					DocumentVO d=new DocumentVO();
					d.setUri(uri+"/"+nombre);
					aux.add(d);
				}
			}
			// When the file was already stored through FTP or uploadFile, aux is still null and
			// this call does nothing.
			createDocumentAndFolders(aux, in, usuario, ftp,versionar);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_IO, 
						"Se ha producido un error al cerrar el fichero local "+localUri, e);
			}
		}
	}

	/**
	 * A refused CWD or transfer is raised, as any exception, as ExcepcionServicio.
	 */
	private void subirFicheroFTP(String rutaftpEscritura, String documento, InputStream in, FTPClient ftp) throws ExcepcionServicio {
		try {
			// Binary mode stores the bytes unchanged. storeFile does not close the stream, so that
			// is left to the caller.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if (!ftp.changeWorkingDirectory(rutaftpEscritura))
				throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se ha encontrado la ruta de carpetas "+rutaftpEscritura);
			log.debug(ftp.printWorkingDirectory());
			if (!ftp.storeFile(documento, in))
				throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se ha podido guardar el documento "+documento);

		} catch (Exception e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido una excepción al salvar el documento via FTP", e);
		}
	}

	/**
	 * Stores the file under rutaftpEscritura plus the folders in listaCarpetas, root first,
	 * creating whichever are missing. It finds the deepest existing folder by trimming from the
	 * end, then creates the rest in order. Example: base "/Alfresco/H" with ["a", "b"] targets
	 * "/Alfresco/H/a/b". If only "/Alfresco/H/a" exists, pass one succeeds after trimming "/b",
	 * and only "b" is created before the file is stored.
	 */
	private void subirFicheroFTP(String rutaftpEscritura, String documento,InputStream in, FTPClient ftp, List<String> listaCarpetas) 
	throws ExcepcionServicio {
		List<String> listaCarpetasAux=new ArrayList<String>();
		List<String> listaCarpetasAux2=new ArrayList<String>();
		// The reversed copy lists the folders deepest first, the order in which they are trimmed;
		// listaCarpetas itself is left unchanged.
		listaCarpetasAux.addAll(listaCarpetas);
		Collections.reverse(listaCarpetasAux);
		Iterator it=listaCarpetas.iterator();
		while(it.hasNext()){
			rutaftpEscritura=rutaftpEscritura+"/"+it.next();
		}
		boolean rutaOk=false;
		try {
			// Raw commands for system type, feature list, UTF-8 names and binary type; their
			// replies are not checked.
			ftp.sendCommand("syst");
			ftp.sendCommand("feat");
			ftp.sendCommand("OPTS UTF8 ON");
			ftp.sendCommand("TYPE I");
			Iterator itEliminar=listaCarpetasAux.iterator();
			String cadena;
			// The full path is never tried, because the caller only gets here when it was missing.
			// Each pass removes the deepest remaining folder before the CWD. If only the base can be
			// entered, every folder is created below it; a folder that cannot be entered stops it.
			while(itEliminar.hasNext() && rutaOk==false){
				cadena=(String)itEliminar.next();
				listaCarpetasAux2.add(cadena);
				cadena="/"+cadena;
				// lastIndexOf finds the trailing occurrence, which is the folder most recently
				// trimmed from the end, even if the same name appears higher in the path.
				rutaftpEscritura=rutaftpEscritura.substring(0,rutaftpEscritura.lastIndexOf(cadena));
				rutaOk=ftp.changeWorkingDirectory(rutaftpEscritura);
			}
			// With an empty folder list the file is stored in rutaftpEscritura itself.
			if (listaCarpetasAux2.isEmpty())
				rutaOk=ftp.changeWorkingDirectory(rutaftpEscritura);
			else{
				Collections.reverse(listaCarpetasAux2);
				Iterator<String> itcrearCarpeta=listaCarpetasAux2.iterator();
				// The reverse above restores root-first order for creation. MKD's reply is not
				// checked; whether the new folder can then be entered decides whether the loop
				// continues.
				while (itcrearCarpeta.hasNext() && rutaOk){
					String directorio=itcrearCarpeta.next();
					ftp.cwd(rutaftpEscritura);
					ftp.mkd(directorio);
					rutaftpEscritura=rutaftpEscritura+"/"+ directorio;
					rutaOk=ftp.changeWorkingDirectory(rutaftpEscritura);
				}
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.sendCommand("feat");
			ftp.sendCommand("OPTS UTF8 ON");
			// A folder that could not be entered, or a refused STOR, is raised as ExcepcionServicio.
			if (!rutaOk || !ftp.storeFile(documento, in))
				throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se ha podido guardar el documento "+documento+" en "+rutaftpEscritura);
		} catch (Exception e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido una excepción al salvar el documento via FTP", e);
		}
	}

	/**
	 * Creates the folder at uri along with any missing ancestors. It walks up one segment per
	 * pass. The first existing parent receives, through createFolder, the folder named by the
	 * segment below it; each missing parent records the path below it in aux. createFolders then
	 * creates the recorded entries, shallowest first. Example: "/a/b/c" with only "/a" present
	 * records "/a/b/c", creates "b" in "/a", then creates the "/a/b/c" entry inside the new
	 * "/a/b".
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void saveFolder(String uri, String usuario) throws ExcepcionServicio {
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		boolean docsalvado=true;
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<DocumentVO> aux=new LinkedList<DocumentVO>();
		String id=null;
		String nombre=uri;
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, 
				"No se admite el campo vacio para una URI");
		while(uri.contains("/") && docsalvado){
			//obtengo el nombre de la carpeta
			if (uri.contains("/")){
				nombre=StringUtils.substringAfterLast(uri, "/");
				uri=uri.substring(0,uri.lastIndexOf('/'));
			}
			try {
				ld=rep.findByPath(uri, usuario);
				if (!ld.isEmpty()){
					id = ld.get(0).getId();
					//Se crea la carpeta dentro de la carpeta padre encontrada
					man.createFolder(id, nombre);
					docsalvado=false;
				}else{
					// A lookup that returns no match without throwing records the path and ends
					// the walk, so nothing is created directly here.
					DocumentVO d=new DocumentVO();
					d.setUri(uri+"/"+nombre);
					aux.add(d);
					docsalvado=false;
				}
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
						"Se ha producido una excepción al crear la carpeta", e);
			} catch (DirectorioNoExisteException e) {
				DocumentVO d=new DocumentVO();
				d.setUri(uri+"/"+nombre);
				aux.add(d);
			}
		}
		// The existing parent already received its child above, so each recorded entry's parent is
		// in place by the time createFolders reaches it.
		createFolders(aux,usuario);
	}

	/**
	 * With an id, that id is passed to createFolder together with the FolderVO's name. Without
	 * one, the uri path is created through the path overload.
	 */
	public void saveFolder(FolderVO carpeta, String usuario) throws ExcepcionServicio {
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		try {
			if (carpeta.getId()!=null)
				man.createFolder(carpeta.getId(), carpeta.getName());
			else
			{
				String uri=carpeta.getUri();
				if (!StringUtils.isEmpty(uri)){
					if (!uri.startsWith(FILESEPARADOR)){
						uri = FILESEPARADOR + uri;
					}
				}else throw new ExcepcionServicio(CodigoError.ERROR_IO, 
						"No se admite el campo vacio para una URI");
				saveFolder(uri, usuario);
			}
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido una excepción al crear la carpeta", e);
		}
	}

	/**
	 * Deletes the node at uri, taking the first match of findByPath. A missing path raises
	 * ExcepcionServicio with ERROR_DATOS_NO_ENCONTRADOS, other repository failures
	 * ERROR_NO_DEFINIDO, and an empty uri ERROR_IO.
	 */
	public void removeDocument(String uri, String usuario) throws ExcepcionServicio{
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		String id=null;
		if(!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR))
				uri = FILESEPARADOR + uri;
			try {
				ld = rep.findByPath(uri, usuario);
				if (!ld.isEmpty())
					id = ld.get(0).getId();
				man.deleteNode(id);
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
						"Se ha producido un error al eliminar el documento", e);
			}catch (DirectorioNoExisteException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS, 
						"No existe el documento", e);
			}
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}

	/**
	 * With an id, the node's repository path is first copied into documento's uri, so the caller
	 * can see where it was, and the node is then deleted. Without an id, the uri path is deleted
	 * through removeDocument. Any GestorDocumentalException is reported with the locked-document
	 * message.
	 */
	public void removeDocument(DocumentVO documento, String usuario) throws ExcepcionServicio {
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		Repositorio rep=new RepositorioAlfresco();
		try {
			if (documento.getId()!=null){
				Document doc=rep.findById(documento.getId());
				documento.setUri(doc.getPath());
				man.deleteNode(documento.getId());
			}else{
				String uri=documento.getUri();
				if (!StringUtils.isEmpty(uri)){
					if (!uri.startsWith(FILESEPARADOR)){
						uri = FILESEPARADOR + uri;
					}
				}else throw new ExcepcionServicio(CodigoError.ERROR_IO,
						"No se admite el campo vacio para una URI");
				removeDocument(uri,usuario);
			}
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se puede realizar la operación, el Documento "+
					documento.getName()+" se encuentra en estado bloqueado", e);
		}
	}

	/**
	 * Deletes by id when the FolderVO has one, otherwise by its normalised uri through
	 * removeFolder(String, String).
	 */
	public void removeFolder(FolderVO carpeta, String usuario) throws ExcepcionServicio {
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		try {
			if (carpeta.getId()!=null)
				man.deleteNode(carpeta.getId());
			else
			{
				String uri=carpeta.getUri();
				if (!StringUtils.isEmpty(uri))
				{
					if (!uri.startsWith(FILESEPARADOR))
					{
						uri = FILESEPARADOR + uri;
					}
				}else throw new ExcepcionServicio(CodigoError.ERROR_IO,
						"No se admite el campo vacio para una URI");
				removeFolder(uri, usuario);
			}
		}catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error al eliminar la carpeta", e);
		}
	}

	/**
	 * Deletes the first node found at uri. Unlike removeDocument, an empty uri is not rejected
	 * here; it becomes "/" and is looked up as such.
	 */
	public void removeFolder(String uri, String usuario)throws ExcepcionServicio{
		if (!uri.startsWith(FILESEPARADOR))
			uri = FILESEPARADOR+uri;
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		String id=null;
		try {
			ld=rep.findByPath(uri, usuario);
			if (!ld.isEmpty())
				id = ld.get(0).getId();
			man.deleteNode(id);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error al eliminar la carpeta", e);
		} catch (DirectorioNoExisteException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS, 
					"Se ha producido un error al eliminar la carpeta", e);
		}
	}

	/**
	 * Full-text search over the repository. Returns null, not an empty list, when findByText gives
	 * null. Each hit becomes a DocumentVO with id, size and creation date, but no uri.
	 */
	public List<DocumentVO> searchByText(String texto) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<DocumentVO> listaElementos=null;
		try {
			ld=rep.findByText(texto);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al realizar la búsqueda", e);
		}
		if (ld != null){
			Iterator it=ld.iterator();
			listaElementos=new LinkedList<DocumentVO>();
			while (it.hasNext()){
				long size=0;
				DocumentVO dov = new DocumentVO();
				Document document=(Document) it.next();
				dov.setId(document.getId());
				if(document.getSize()!=null){
					try{
						size=Long.parseLong(document.getSize());
					}catch (NumberFormatException e) {
						size=0;
					}
				}
				dov.setSize(size);
				Date dtTmp;
				try {
					dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
					dov.setDateCreation(dtTmp);
				} catch (ParseException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Fallo al formatear la fecha: ", e);
				}
				listaElementos.add(dov);
			}
			return listaElementos;
		}else return listaElementos;
	}

	/**
	 * Text search limited to folder for usuario. Each hit is reloaded by id, and its path, made
	 * relative to the user's home by formatearUri, becomes the uri. Size and date follow the rules
	 * of listDocument, and a null search result returns null.
	 */
	public List<DocumentVO> searchByTextInto(String folder, String texto, String usuario) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<DocumentVO> listaElementos=null;
		try {
			ld=rep.findByTextInto(folder, texto, usuario);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al realizar la búsqueda", e);
		}
		if (ld != null){
			Iterator it=ld.iterator();
			listaElementos=new LinkedList<DocumentVO>();
			while (it.hasNext()){
				long size=0;
				DocumentVO dov = new DocumentVO();
				Document document=(Document) it.next();
				try {
					document=rep.findById(document.getId());
					String path=rep.findPathUserHome(usuario);
					document=formatearUri(document,path,usuario);
				} catch (GestorDocumentalException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Se ha producido un error al realizar la búsqueda", e);
				}
				dov.setId(document.getId());
				dov.setUri(document.getPath());
				if(document.getSize()!=null){
					try{
						size=Long.parseLong(document.getSize());
					}catch (NumberFormatException e) {
						size=0;
					}
				}
				dov.setSize(size);
				Date dtTmp;
				try {
					dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
					dov.setDateCreation(dtTmp);
				} catch (ParseException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Fallo al formatear la fecha: ", e);
				}
				listaElementos.add(dov);
			}
			return listaElementos;
		}else return listaElementos;
	}

	/**
	 * Turns a repository path into one relative to the user's home, writes it back into document
	 * and returns document. The home path from findPathUserHome is cut off by its length, so
	 * pathDoc must start with it. Then "cm:" markers are removed, and each listed _x...._ token
	 * becomes the character beside it. Example: home "/app:h/cm:H" and path
	 * "/app:h/cm:H/cm:Mis_x0020_docs/cm:a.txt" give "/Mis docs/a.txt".
	 */
	private Document formatearUri(Document document, String path, String usuario) throws ExcepcionServicio {
		String pathDoc=document.getPath();
		Repositorio rep=new RepositorioAlfresco();
		String usuHome="";
		try {
			usuHome=rep.findPathUserHome(usuario);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
				"Fallo al obtener el path del usuario:",e);
		}
		pathDoc=pathDoc.substring(usuHome.length());
		pathDoc=pathDoc.replaceAll("cm:","");
		if (pathDoc.contains("_x0020_"))pathDoc=pathDoc.replaceAll("_x0020_"," ");
		if (pathDoc.contains("_x0021_"))pathDoc=pathDoc.replaceAll("_x0021_","!");
		if (pathDoc.contains("_x0022_"))pathDoc=pathDoc.replaceAll("_x0022_","\"");
		if (pathDoc.contains("_x0023_"))pathDoc=pathDoc.replaceAll("_x0023_","#");	
		// In a replaceAll replacement, "$" refers to a group, so it is escaped to produce a
		// literal dollar sign.
		if (pathDoc.contains("_x0024_"))pathDoc=pathDoc.replaceAll("_x0024_","\\$");
		if (pathDoc.contains("_x0025_"))pathDoc=pathDoc.replaceAll("_x0025_","%");	
		if (pathDoc.contains("_x0026_"))pathDoc=pathDoc.replaceAll("_x0026_","&");	
		if (pathDoc.contains("_x0027_"))pathDoc=pathDoc.replaceAll("_x0027_","'");
		if (pathDoc.contains("_x0028_"))pathDoc=pathDoc.replaceAll("_x0028_","(");	
		if (pathDoc.contains("_x0029_"))pathDoc=pathDoc.replaceAll("_x0029_",")");	
		if (pathDoc.contains("_x002c_"))pathDoc=pathDoc.replaceAll("_x002c_",",");	
		if (pathDoc.contains("_x0030_"))pathDoc=pathDoc.replaceAll("_x0030_","0");
		if (pathDoc.contains("_x0031_"))pathDoc=pathDoc.replaceAll("_x0031_","1");
		if (pathDoc.contains("_x0032_"))pathDoc=pathDoc.replaceAll("_x0032_","2");
		if (pathDoc.contains("_x0033_"))pathDoc=pathDoc.replaceAll("_x0033_","3");	
		if (pathDoc.contains("_x0034_"))pathDoc=pathDoc.replaceAll("_x0034_","4");	
		if (pathDoc.contains("_x0035_"))pathDoc=pathDoc.replaceAll("_x0035_","5");	
		if (pathDoc.contains("_x0036_"))pathDoc=pathDoc.replaceAll("_x0036_","6");	
		if (pathDoc.contains("_x0037_"))pathDoc=pathDoc.replaceAll("_x0037_","7");	
		if (pathDoc.contains("_x0038_"))pathDoc=pathDoc.replaceAll("_x0038_","8");	
		if (pathDoc.contains("_x0039_"))pathDoc=pathDoc.replaceAll("_x0039_","9");	
		if (pathDoc.contains("_x003d_"))pathDoc=pathDoc.replaceAll("_x003d_","=");
		if (pathDoc.contains("_x0040_"))pathDoc=pathDoc.replaceAll("_x0040_","@");	
		if (pathDoc.contains("_x005b_"))pathDoc=pathDoc.replaceAll("_x005b_","[");	
		if (pathDoc.contains("_x005d_"))pathDoc=pathDoc.replaceAll("_x005d_","]");	
		if (pathDoc.contains("_x005e_"))pathDoc=pathDoc.replaceAll("_x005e_","^");
		if (pathDoc.contains("_x0060_"))pathDoc=pathDoc.replaceAll("_x0060_","`");	
		if (pathDoc.contains("_x00aa_"))pathDoc=pathDoc.replaceAll("_x00aa_","ª");	
		if (pathDoc.contains("_x00a1_"))pathDoc=pathDoc.replaceAll("_x00a1_","¡");	
		if (pathDoc.contains("_x00a8_"))pathDoc=pathDoc.replaceAll("_x00a8_","¨");	
		if (pathDoc.contains("_x00ba_"))pathDoc=pathDoc.replaceAll("_x00ba_","º");
		if (pathDoc.contains("_x00b4_"))pathDoc=pathDoc.replaceAll("_x00b4_","´");	
		if (pathDoc.contains("_x00bf_"))pathDoc=pathDoc.replaceAll("_x00bf_","¿");
		document.setPath(pathDoc);
		return document;
	}

	/**
	 * Search by name across the repository. The uri is the raw repository path, not made
	 * home-relative as in searchByTitleInto, and a null result from findByName returns null.
	 */
	public List<DocumentVO> searchByTitle(String titulo) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<DocumentVO> listaElementos=null;
		try {
			ld=rep.findByName(titulo);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al realizar la búsqueda", e);
		}
		if (ld != null){
			listaElementos=new LinkedList<DocumentVO>();
			Iterator it=ld.iterator();
			while (it.hasNext()){
				long size=0;
				DocumentVO dov = new DocumentVO();
				Document document=(Document) it.next();
				dov.setId(document.getId());
				dov.setUri(document.getPath());
				if(document.getSize()!=null){
					try{
						size=Long.parseLong(document.getSize());
					}catch (NumberFormatException e) {
						size=0;
					}
				}
				dov.setSize(size);
				Date dtTmp;
				try {
					dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
					dov.setDateCreation(dtTmp);
				} catch (ParseException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Fallo al formatear la fecha: ", e);
				}
				listaElementos.add(dov);
			}
			return listaElementos;
		}else return listaElementos;
	}

	/**
	 * Search by name inside folder for usuario. Each hit is reloaded by id, and its uri is made
	 * home-relative by formatearUri. A null search result returns null.
	 */
	public List<DocumentVO> searchByTitleInto(String folder, String titulo, String usuario) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<DocumentVO> listaElementos=null;
		try {
			ld=rep.findByNameInto(folder, titulo, usuario);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al realizar la búsqueda ", e);
		}
		if (ld != null){
			Iterator it=ld.iterator();
			listaElementos=new LinkedList<DocumentVO>();
			while (it.hasNext()){
				long size=0;
				DocumentVO dov = new DocumentVO();
				Document document=(Document) it.next();
				try {
					document=rep.findById(document.getId());
					String path=rep.findPathUserHome(usuario);
					document=formatearUri(document,path,usuario);
				} catch (GestorDocumentalException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Se ha producido un error al recuperar el documento ", e);
				}
				dov.setId(document.getId());
				dov.setUri(document.getPath());
				if(document.getSize()!=null){
					try{
						size=Long.parseLong(document.getSize());
					}catch (NumberFormatException e) {
						size=0;
					}
				}
				dov.setSize(size);
				Date dtTmp;
				try {
					dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
					dov.setDateCreation(dtTmp);
				} catch (ParseException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Fallo al formatear la fecha: ", e);
				}
				listaElementos.add(dov);
			}
			return listaElementos;
		}else return listaElementos;
	}

	/**
	 * Search by description. As in searchByTitle, the uri is the raw repository path, and a null
	 * search result returns null.
	 */
	public List<DocumentVO> searchByDescription(String descripcion) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		List<DocumentVO> listaElementos=null;
		try {
			ld=rep.findByDescription(descripcion);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
					"Se ha producido un error al realizar la búsqueda ", e);
		}
		if (ld != null){
			listaElementos=new LinkedList<DocumentVO>();
			Iterator it=ld.iterator();
			while (it.hasNext()){
				long size=0;
				DocumentVO dov = new DocumentVO();
				Document document=(Document) it.next();
				dov.setId(document.getId());
				dov.setUri(document.getPath());
				if(document.getSize()!=null){
					try{
						size=Long.parseLong(document.getSize());
					}catch (NumberFormatException e) {
						size=0;
					}
				}
				dov.setSize(size);
				Date dtTmp;
				try {
					dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(document.getCreateDate().substring(0, 10));
					dov.setDateCreation(dtTmp);
				} catch (ParseException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Fallo al formatear la fecha: ", e);
				}
				listaElementos.add(dov);
			}
			return listaElementos;
		}else return listaElementos;
	}

	/**
	 * Creates what the save walk recorded. aux[0] is the document path, and any later entries are
	 * missing folders, deepest first. The folders go to createFolders, which creates parents
	 * first. The document is then created through crearContenidoSinVersion in the folder holding
	 * aux[0]; versionar is not consulted. Example: aux ["/a/b/c.txt", "/a/b"] creates "/a/b", then
	 * "c.txt" inside it.
	 */
	@SuppressWarnings("rawtypes")
	private void createDocumentAndFolders(List<DocumentVO> aux,
			InputStream in, String usuario, boolean versionar) throws ExcepcionServicio {
		Repositorio rep=new RepositorioAlfresco();
		List<DocumentVO> auxiliar=new LinkedList<DocumentVO>();
		if (aux!=null && !aux.isEmpty()){
			// Copying into a separate list means createFolders reverses only the copy, so aux[0]
			// is still the document when read below.
			if (aux.size()>1) {
				for(int i=1;i<aux.size();i++){
					auxiliar.add(aux.get(i));
				}
				createFolders(auxiliar, usuario);
			}
			String uri=aux.get(0).getUri();
			if (!StringUtils.isEmpty(uri)){
				if (!uri.startsWith(FILESEPARADOR)){
					uri = FILESEPARADOR + uri;
				}
			}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
			String nombre=StringUtils.substringAfterLast(uri,FILESEPARADOR);
			uri=uri.substring(0,uri.lastIndexOf(FILESEPARADOR.toCharArray()[0]));
			List<Document> doc=null;
			try {
				doc = rep.findByPath(uri, usuario);
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
						"Se ha producido un error al crear las carpetas y el docuemnto ", e);
			} catch (DirectorioNoExisteException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS, 
						"Se ha producido un error al crear las carpetas y el docuemnto ", e);
			}
			// The first match of the document's parent supplies the folder id under which the
			// content is created.
			String id=doc.get(0).getId();
			aux=null;
			//Se crea el documento sin versionar
			crearContenidoSinVersion(id, in, nombre);
		}
	}

	/**
	 * FTP variant. The recorded folders are created through the web service as in the other
	 * variant, then the document path aux[0] goes to the FTP saveDocument now that its folders
	 * exist; versionar is passed on.
	 */
	private void createDocumentAndFolders(List<DocumentVO> aux, InputStream in,
									String usuario,FTPClient ftp, boolean versionar)
			throws ExcepcionServicio {
		List<DocumentVO> auxiliar = new LinkedList<DocumentVO>();
		if (aux != null && !aux.isEmpty()){
			if (aux.size()>1){
				for(int i=1;i<aux.size();i++){
					auxiliar.add(aux.get(i));
				}
				createFolders(auxiliar, usuario);
			}
			String uri = aux.get(0).getUri();
			if (!StringUtils.isEmpty(uri)){
				if (!uri.startsWith(FILESEPARADOR))
					uri=FILESEPARADOR +uri;
			}else throw new ExcepcionServicio(CodigoError.ERROR_IO, 
					"No se admite el campo vacio para una URI");
			aux=null;
			saveDocument(uri, in, usuario, ftp,versionar);
		}
	}

	/**
	 * Creates each recorded folder inside the folder above it. The list is reversed in place,
	 * turning deepest-first into root-first, so each parent is created before its child; this also
	 * reorders the caller's list. Each entry's parent path is looked up, and its first match
	 * receives a folder named by the entry's getName().
	 */
	@SuppressWarnings("rawtypes")
	private void createFolders(List<DocumentVO> aux, String usuario)
			throws ExcepcionServicio {
		Repositorio rep=new RepositorioAlfresco();
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		List<Document> ld=null;
		String id=null;
		if (!aux.isEmpty()){
			Collections.reverse(aux);
			ListIterator it = aux.listIterator();
			while (it.hasNext()) {
				DocumentVO d=(DocumentVO)it.next();
				String uri=d.getUri();
				//Saco el path
				uri=uri.substring(0,uri.lastIndexOf('/'));
				try {
					ld=rep.findByPath(uri, usuario);
					if (!ld.isEmpty())id = ld.get(0).getId();
					man.createFolder(id, d.getName());
				} catch (GestorDocumentalException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"Se ha producido un error al crear la carpeta", e);
				} catch (DirectorioNoExisteException e) {
					throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
							"El directorio no existe", e);
				}
			}
		}
	}

	/**
	 * Returns the text after the last "/" of the user's home reference, so "p/q/r" gives "r"; a
	 * reference without "/" is returned whole. A repository failure is raised with ERROR_IO and
	 * without the cause.
	 */
	private String getIdHomeUsuario(String usuario) throws ExcepcionServicio{
		Administracion adm=new AdministracionAlfresco();
		User ua=null;
		try {
			ua = adm.getUser(usuario);
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error al obtener la carpeta home del usuario");
		}
		String idHomeUsuario = ua.getHome().substring(ua.getHome().lastIndexOf(FILESEPARADOR.toCharArray()[0])+1);
		return idHomeUsuario;
	}

	/**
	 * Finds the id of the document named name among the documents directly inside folder id. When
	 * several share the name the last one wins, and null is returned when none matches.
	 */
	@SuppressWarnings("rawtypes")
	private String getIdDocumento(String id, String name)throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		List<Document> ld=null;
		String idDoc=null;
		try {
			Document d=rep.findFolderById(id);
			if (rep.isFolder(d)){
				ld=rep.getDocuments(id);
			}
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_DATOS_NO_ENCONTRADOS,
					"Se ha producido un error al recuperar el documento", e);
		}
		Iterator it = ld.iterator();
		while (it.hasNext()) {
			Document doc = (Document)it.next();
			if (name.equals(doc.getName()))
				idDoc = doc.getId();
			}
		return idDoc;
	}

	/**
	 * Stores the stream as a new version of the document named name inside folder id. The whole
	 * stream is read first. Then, if the document is not locked, a history is created for it once
	 * when it is not yet versionable, and its content is updated with a fixed text as the third
	 * argument. A locked document raises ExcepcionServicio with ERROR_IO, and nothing is written.
	 */
	private void uploadFileVersion(String id, String name, InputStream in)
	throws ExcepcionServicio{
		ManipulacionContenido man=new ManipulacionContenidoAlfresco();
		Colaboracion col=new ColaboracionAlfresco();
		String idDoc=null;
		try {
			idDoc = getIdDocumento(id,name);
			boolean versionable=man.checkVersionable(idDoc);
			byte[] bytes=null;
					try {
						bytes = ContentUtils.convertToByteArray(in);
					} catch (Exception e) {
						throw new ExcepcionServicio(CodigoError.ERROR_IO, e);
					}
			if (!col.lockStatus(idDoc)){
				if(!versionable)
					man.createHistory(idDoc, "Version Inicial del documento "+name);
				man.updateContent(idDoc,bytes,"creo una nueva version del documento");
			}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se puede realizar la operación, el Documento "+name+" se encuentra en estado bloqueado");
		} catch (GestorDocumentalException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_IO, e);
		}
	}


	/**
	 * Splits a repository path into a base and a folder list. The text after the last "app:" up to
	 * the last "/sys:", and the text after that up to the first "/cm:", form the base. The "/cm:"
	 * segments except the last become the list. Example: "/app:x/sys:y/cm:A/cm:B/cm:f" gives base
	 * "/x/y/" and folders ["A", "B"].
	 */
	private CadenaFTPVO formatearUriFTP(String uri){
		CadenaFTPVO cadFTP=new CadenaFTPVO();
		String uriformat="";
		uri=uri.substring(uri.lastIndexOf("app:")+"app:".length());
		uriformat=uriformat + FILESEPARADOR;
		uriformat=uriformat + uri.substring(0,uri.lastIndexOf("/sys:"));
		uri=uri.substring(uri.lastIndexOf("/sys:")+"/sys:".length());
		uriformat=uriformat + FILESEPARADOR;
		uriformat=uriformat + uri.substring(0,uri.indexOf("/cm:"));
		uriformat=uriformat + FILESEPARADOR;
		uri=uri.substring(uri.indexOf("/cm:"));
		uri=uri.substring(0,uri.lastIndexOf("/cm:"));
		StringTokenizer st= new StringTokenizer(uri,"/cm:");
		List<String> listaCarpetas=new ArrayList<String>();
		while(st.hasMoreElements()){
			String s=(String) st.nextElement();
			listaCarpetas.add(s);
		}
		cadFTP.setCadenaBase(uriformat);
		cadFTP.setListaCarpetas(listaCarpetas);
		return cadFTP;
	}

	/**
	 * Converts the user's home reference into the path segment used below COMPANY on the FTP
	 * server. When "app:" is found anywhere other than index 1, the text after the last "/app:" up
	 * to the last "/sys:" becomes the first segment. The text after the last "/sys:" becomes the
	 * final segment, and underscores become spaces. Examples: "/x/app:h/sys:u_n" gives "/h/u n",
	 * and "/app:h/sys:u" gives "/u".
	 */
	private String formatearUserUriFTP(String uri){
		String uriformat="";
		if (uri.lastIndexOf("app:")!=1){
			uri=uri.substring(uri.lastIndexOf("/app:"));
			if (uri.contains("app:")){
				uri=uri.substring(uri.lastIndexOf("app:")+"app:".length());
				uriformat=uriformat + FILESEPARADOR;
				uriformat=uriformat + uri.substring(0,uri.lastIndexOf("/sys:"));
			}
		}
		uri=uri.substring(uri.lastIndexOf("/sys:")+"/sys:".length());
		uriformat=uriformat + FILESEPARADOR;
		uriformat=uriformat + uri;
		uriformat=uriformat.replace('_',' ');

		return uriformat;
	}

	/**
	 * Same conversion as formatearUserUriFTP. For WebDAV, the result is appended to the resource's
	 * own path, with no COMPANY prefix.
	 */
	private String formatearUserUriWDAV(String uri){
		String uriformat="";
		if (uri.lastIndexOf("app:")!=1){
			uri=uri.substring(uri.lastIndexOf("/app:"));
			if (uri.contains("app:")){
				uri=uri.substring(uri.lastIndexOf("app:")+"app:".length());
				uriformat=uriformat + FILESEPARADOR;
				uriformat=uriformat + uri.substring(0,uri.lastIndexOf("/sys:"));
			}
		}
		uri=uri.substring(uri.lastIndexOf("/sys:")+"/sys:".length());
		uriformat=uriformat + FILESEPARADOR;
		uriformat=uriformat + uri;
		uriformat=uriformat.replace('_',' ');

		return uriformat;
	}

	/**
	 * Splits uri on "/" into folder names, root first. StringTokenizer skips empty pieces, so
	 * "/a//b/" gives ["a", "b"] and "" gives an empty list.
	 */
	private List<String> devolverListaCarpetas(String uri) {
		StringTokenizer st= new StringTokenizer(uri,"/");
		List<String> listaCarpetas=new ArrayList<String>();
		while(st.hasMoreElements()){
			String s=(String) st.nextElement();
			listaCarpetas.add(s);
		}
		return listaCarpetas;
	}

	/**
	 * The file goes to rc's current path plus the directory part of path. With rc at "/w" and path
	 * "/H/a/c.txt", rc moves to "/w/H/a" and the PUT targets "/w/H/a/c.txt". Nothing is sent when
	 * overwrite is false; a refused PUT is raised as ExcepcionServicio, so true is returned otherwise.
	 */
	public boolean saveDocument(WebdavResource rc, InputStream in, String path,boolean overwrite) throws ExcepcionServicio {
		boolean status = true;
		try{
			if(path.endsWith(FILESEPARADOR)){
				//Limpiar formato
				path=path.substring(0,path.lastIndexOf(FILESEPARADOR));
			}
			if (!path.startsWith(FILESEPARADOR))
				path=FILESEPARADOR+path;
			String newFileName = path.substring(path.lastIndexOf(FILESEPARADOR)+1);
			String pathWONewFileName = path.substring(0,path.lastIndexOf(FILESEPARADOR));
			if (overwrite) {
				String ruta= rc.getPath();
				ruta=ruta+pathWONewFileName;
				rc.setPath(ruta);
				if (!rc.putMethod(rc.getPath() + FILESEPARADOR + newFileName, in))
					throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se ha podido guardar el documento "+newFileName);
			}
			return status;
		}catch (HttpException e){
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error en la conexión webdav", e);
		}catch(IOException e){
			throw new ExcepcionServicio(CodigoError.ERROR_IO,
					"Se ha producido un error en la conexión webdav", e);
		}finally{
			// rc is closed whether or not the PUT succeeded. A close failure thrown here replaces
			// any exception already raised in the try.
			try{
				rc.close();
			}catch (Exception e){
				throw new ExcepcionServicio(CodigoError.ERROR_IO,
						"Se ha producido un error al cerrar la conexión webdav", e);
			}
		}
	}

	/**
	 * Creates each folder of listaCarpetas, root first, under rc's path plus path, then PUTs
	 * nombre into the last one. Each level is checked with exists and created with createFolder
	 * when absent, and rc's path is moved to it. Connection errors are raised as
	 * DirectorioNoExisteException, which the WebDAV saveDocument catches. A refused PUT is raised
	 * as ExcepcionServicio.
	 */
	@SuppressWarnings("rawtypes")
	public boolean saveDocument(WebdavResource rc, InputStream in, String path,boolean overwrite, List<String> listaCarpetas,
			String nombre) throws DirectorioNoExisteException, ExcepcionServicio {
		boolean status = true;
		try{
			if(path.endsWith(FILESEPARADOR)){
				//Limpiar formato
				path=path.substring(0,path.lastIndexOf(FILESEPARADOR));
			}
			if (!path.startsWith(FILESEPARADOR))
				path=FILESEPARADOR+path;
			String pathBase = rc.getPath();
			String carpetaActual;
			boolean existe=false;
			// path is appended only when rc's path does not already end with it, so an rc already
			// pointing at the home is not extended twice.
			if (pathBase.endsWith(path)){
				//no hacer nada
			}else pathBase=pathBase+path;
			rc.setPath(pathBase);
			//Crear las carpetas de la mayor a la menor
			Iterator it=listaCarpetas.iterator();
			while(it.hasNext()){
				carpetaActual=(String) it.next();
				// exists and createFolder each set rc's path and close rc, which is why rc's path
				// is set again after each of them before the next step.
				existe=exists(rc,pathBase+"/"+carpetaActual);
				if (existe==true){
					//añadir el path
					rc.setPath(pathBase+"/"+carpetaActual);
				}else{
					//crear la carpeta
					createFolder(rc,pathBase+"/"+carpetaActual);
					rc.setPath(pathBase+"/"+carpetaActual);
				}
				//ponemos el path base con el nuevo
				pathBase=rc.getPath();
			}
			//ya estamos en la carpeta del fichero a subir
			if (!rc.putMethod(rc.getPath() + FILESEPARADOR + nombre, in))
				throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se ha podido guardar el documento "+nombre);
		}catch (HttpException e){
			throw new DirectorioNoExisteException("Se ha producido un error en la conexión webdav vía HTTP", e);
		}catch(IOException e){
			throw new DirectorioNoExisteException("Se ha producido un error en la conexión webdav de entrada salida", e);
		}finally{
			try{
				rc.close();
			}catch (Exception e){
				throw new ExcepcionServicio(CodigoError.ERROR_IO, "Se ha producido un error al cerrar la conexión webdav", e);
			}
		}
		return status;
	}

	/**
	 * Reads a document over WebDAV. uri is placed under the user's WebDAV home path, and the
	 * private readDocument fetches it. Returns null when the resource does not exist. An empty
	 * uri, or a failure to resolve the home, raises ExcepcionServicio with ERROR_IO.
	 */
	public InputStream readDocument(String usuario, WebdavResource rc, String uri) throws ExcepcionServicio{
		Repositorio rep=new RepositorioAlfresco();
		if (!StringUtils.isEmpty(uri)){
			if(!uri.startsWith(FILESEPARADOR)){
				uri=FILESEPARADOR+uri;
			}
			String cadenaBase="";
			try {
				cadenaBase=formatearUserUriWDAV(rep.findPathUserHome(usuario));
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_IO,
						"No se ha encontrado el path base del usuario introducido",e);
			}
			String uriaux=cadenaBase+uri;
			return readDocument(rc,uriaux);
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, 
				"No se admite el campo vacio para una URI");
	}

	/**
	 * Appends path to rc's current path and returns the GET body as a stream, or null when
	 * exists() reports no resource. HTTP, I/O and other exceptions are wrapped as
	 * ExcepcionServicio with ERROR_NO_DEFINIDO.
	 */
	private InputStream readDocument(WebdavResource rc, String path) throws ExcepcionServicio{
		try {
			if (StringUtils.isEmpty(path))
				throw new ExcepcionServicio(CodigoError.ERROR_IO, 
						"No se admite el campo vacio para una URI");
			if(!path.startsWith(FILESEPARADOR))
				path=FILESEPARADOR+path;
			if(path.endsWith(FILESEPARADOR)){
			//limpiar formato
			path=path.substring(0,path.lastIndexOf(FILESEPARADOR));
		}
		rc.setPath(rc.getPath()+path);
		if(!rc.exists())
			return null;
		else return rc.getMethodData();
		} catch (HttpException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido un error al recuperar el docuemento", e);
		} catch (IOException e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido un error al recuperar el docuemento", e);
		} catch (Exception e) {
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"Se ha producido un error al recuperar el docuemento", e);
		}
	}

	/**
	 * Points rc at the parent of path and issues MKCOL for the full path. The MKCOL result is not
	 * checked, and false is returned whenever no exception is thrown. rc is closed in finally.
	 */
	public boolean createFolder(WebdavResource rc, String path) throws ExcepcionServicio {
		boolean status = false;
		try{
			if (StringUtils.isEmpty(path))
				throw new ExcepcionServicio(CodigoError.ERROR_IO, 
						"No se admite el campo vacio para una URI");
			//se comprueba si la cadena comienza por /
			if(!path.startsWith(FILESEPARADOR)){
				path=FILESEPARADOR+path;
			}
			String newFolder = path.substring(path.lastIndexOf(FILESEPARADOR)+1);
			String pathWONewFolder = path.substring(0,path.lastIndexOf(FILESEPARADOR));
			rc.setPath(pathWONewFolder);
			rc.mkcolMethod(pathWONewFolder+FILESEPARADOR+newFolder);
			rc.getStatusMessage();
		}catch (HttpException e){
			throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
					"No existe el path indicado", e);
		}catch(IOException e){
			throw new ExcepcionServicio(CodigoError.ERROR_IO, 
					"No existe el path indicado", e);
		}finally{
			try{
				if (rc!=null){
					rc.close();
				}
			}catch (Exception e){
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
						"No existe el path indicado", e);
			}
		}
		return status;
	}

	/**
	 * Reports whether path exists on the WebDAV server, pointing rc at it first. Any error during
	 * the check is logged at debug level and read as false. rc is closed afterwards, and a failure
	 * to close is raised as ExcepcionServicio.
	 */
	private boolean exists(WebdavResource rc, String path) throws ExcepcionServicio {
		boolean status=false;
		try{
			if (StringUtils.isEmpty(path))
				throw new ExcepcionServicio(CodigoError.ERROR_IO, 
						"No se admite el campo vacio para una URI");
			//se comprueba si la cadena comienza por /
			if(!path.startsWith(FILESEPARADOR)){
				path=FILESEPARADOR+path;
			}
			rc.setPath(path);
			status=rc.exists();
		}catch (Exception e){
			log.debug("No existe el path indicado");
		}finally{
			try{
				if (rc!=null){
					rc.close();
				}
			}catch (Exception e){
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO, 
						"No existe el path indicado", e);
			}
		}
		return status;
	}

	/**
	 * Returns true when findByPath returns at least one node. An empty result or
	 * DirectorioNoExisteException gives false, other repository failures raise ExcepcionServicio,
	 * and an empty uri raises ERROR_IO.
	 */
	public boolean existPath(String uri, String usuario)throws ExcepcionServicio{
		if (!StringUtils.isEmpty(uri)){
			if (!uri.startsWith(FILESEPARADOR)){
				uri = FILESEPARADOR + uri;
			}
			Repositorio rep=new RepositorioAlfresco();
			boolean existe=true;
			List<Document> ld=null;
			try {
				ld=rep.findByPath(uri, usuario);
				if (ld.isEmpty())
					existe=false;
			} catch (GestorDocumentalException e) {
				throw new ExcepcionServicio(CodigoError.ERROR_NO_DEFINIDO,
						"Se ha producido un error al cargar la información de un documento", e);
			} catch (DirectorioNoExisteException e) {
				existe=false;
			}
			return existe;
		}else throw new ExcepcionServicio(CodigoError.ERROR_IO, "No se admite el campo vacio para una URI");
	}


	/**
	 * File input stream that deletes its file when closed; uriDestino appears only in the warning
	 * logged if that cleanup fails.
	 */
	private class InternalFileInputStream extends FileInputStream {

		String uriDestino;

		File tempFile;

		public InternalFileInputStream(File file, String uriDestino) throws FileNotFoundException {
			super(file);
			this.uriDestino=uriDestino;
			tempFile=file;
		}

		@Override
		public void close() throws IOException {
			// After this stream is closed, a second stream is opened and closed on the file, and
			// the file is deleted. tempFile is then nulled, so a repeated close skips this step.
			// Any failure during the step is logged, not thrown.
			super.close();
			try{
				if (tempFile!=null){
					FileInputStream in=new FileInputStream(tempFile);
					in.close();
					tempFile.delete();
					tempFile=null;
				}
			}catch(Exception e){
				log.warn("No se puede generar el fichero "+tempFile+" --> "+uriDestino);
			}
		}
	}
}
