/*
 * Part of the stand-in for the Alfresco server (stubs/): its FTP and WebDAV faces over the store.
 * FTP (Apache FtpServer) lets in each user of <store>/usuarios.properties with the store as its root
 * and write rights; WebDAV (Tomcat's WebdavServlet, read-write) serves <store>/Alfresco at
 * http://localhost:<webdavPort>/alfresco/webdav. A write through either to a versionable document
 * records a new version, as Alfresco does.
 * Uso: ServidorAlfresco <almacén> <puerto FTP> <puerto WebDAV>; el puerto 0 toma uno libre.
 */
package com.briderix.repositorio.alfresco;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ServidorAlfresco {
	private final FtpServer ftp;
	private final Tomcat tomcat;
	private final int puertoFtp;

	public ServidorAlfresco(File raiz, int puertoFtp, int puertoWebdav) throws Exception {
		Almacen almacen = new Almacen(raiz);

		UserManager usuarios = new PropertiesUserManagerFactory().createUserManager();
		for (Map.Entry<Object, Object> entrada : almacen.usuarios().entrySet()) {
			BaseUser usuario = new BaseUser();
			usuario.setName((String) entrada.getKey());
			usuario.setPassword((String) entrada.getValue());
			// Each FTP user's home is the store root itself. So `usuarios.properties` and the
			// `versiones`, `descripciones` and `bloqueos` folders show up beside `Alfresco/`,
			// whereas Alfresco's own FTP lists only its repository.
			usuario.setHomeDirectory(raiz.getAbsolutePath());
			usuario.setAuthorities(List.of(new WritePermission()));
			usuarios.save(usuario);
		}
		FtpServerFactory fabrica = new FtpServerFactory();
		ListenerFactory escucha = new ListenerFactory();
		escucha.setPort(puertoFtp);
		fabrica.addListener("default", escucha.createListener());
		fabrica.setUserManager(usuarios);
		// Uploads by FTP, like PUTs by WebDAV below, only trigger versioning. Neither checks the
		// lock marks under `bloqueos`, while Alfresco refuses a write to a node that another user
		// has locked.
		fabrica.setFtplets(new HashMap<String, Ftplet>(Map.of("versiones", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadEnd(FtpSession sesion, FtpRequest peticion) throws FtpException {
				String ruta = sesion.getFileSystemView().getFile(peticion.getArgument()).getAbsolutePath();
				try {
					almacen.escrito(almacen.fichero(ruta));
				} catch (Exception e) {
					throw new FtpException("No se puede versionar " + ruta, e);
				}
				return FtpletResult.DEFAULT;
			}
		})));
		ftp = fabrica.createServer();
		ftp.start();
		this.puertoFtp = fabrica.getListener("default").getPort();

		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(puertoWebdav);
		almacen.companyHome().mkdirs();
		Context contexto = tomcat.addContext("/alfresco/webdav", almacen.companyHome().getAbsolutePath());
		WebdavServlet webdav = new WebdavServlet() {
			@Override
			protected void doPut(HttpServletRequest peticion, HttpServletResponse respuesta) throws ServletException, IOException {
				super.doPut(peticion, respuesta);
				try {
					if (respuesta.getStatus() < 300)
						almacen.escrito(new File(almacen.companyHome(), peticion.getPathInfo()));
				} catch (Exception e) {
					throw new ServletException("No se puede versionar " + peticion.getPathInfo(), e);
				}
			}
		};
		Wrapper servlet = Tomcat.addServlet(contexto, "webdav", webdav);
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true");
		servlet.setLoadOnStartup(1);
		contexto.addServletMappingDecoded("/*", "webdav");
		tomcat.start();
	}

	public int getPuertoFtp() {
		return puertoFtp;
	}

	public int getPuertoWebdav() {
		return tomcat.getConnector().getLocalPort();
	}

	public void parar() throws Exception {
		ftp.stop();
		tomcat.stop();
		tomcat.destroy();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Uso: ServidorAlfresco <almacén> <puerto FTP> <puerto WebDAV>");
			System.exit(1);
		}
		ServidorAlfresco servidor = new ServidorAlfresco(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("FTP en el puerto " + servidor.getPuertoFtp() + ", WebDAV en http://localhost:"
				+ servidor.getPuertoWebdav() + "/alfresco/webdav");
		servidor.tomcat.getServer().await();
	}
}
