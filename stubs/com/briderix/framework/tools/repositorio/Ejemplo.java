/*
 * Does the part of the framework that loads the plug-in: reads the settings file, creates
 * ManagerFileRepositoryAlfrescoImpl, inits it, saves a local file to a uri, lists that folder,
 * reads the document back and prints its info.
 * Uso: Ejemplo <ajustes.properties> <fichero local> <uri>
 */
package com.briderix.framework.tools.repositorio;

import com.briderix.framework.tools.repositorio.vo.DocumentHistory;
import com.briderix.framework.tools.repositorio.vo.DocumentVO;
import com.briderix.gestor_documental.ManagerFileRepositoryAlfrescoImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Ejemplo {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Uso: Ejemplo <ajustes.properties> <fichero local> <uri>");
			System.exit(1);
		}
		Properties ajustes = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			ajustes.load(in);
		}
		ManagerFileRepositoryAlfrescoImpl repositorio = new ManagerFileRepositoryAlfrescoImpl();
		repositorio.init(ajustes);
		String uri = args[2];
		try (InputStream in = new FileInputStream(args[1])) {
			repositorio.saveDocument(uri, in);
		}
		String carpeta = uri.substring(0, uri.lastIndexOf('/'));
		System.out.println("Documentos en " + (carpeta.isEmpty() ? "/" : carpeta) + ":");
		for (DocumentVO documento : repositorio.listDocument(carpeta))
			System.out.println("  " + documento.getUri() + " (" + documento.getSize() + " bytes)");
		try (InputStream in = repositorio.readDocument(uri, null)) {
			System.out.println("Leídos " + in.readAllBytes().length + " bytes de " + uri + " (" + repositorio.getNameId() + ")");
		}
		DocumentVO info = repositorio.loadInfoDocument(uri);
		System.out.println("Versión: " + info.getVersion() + ", tamaño: " + info.getSize() + " bytes, creado: " + info.getDateCreation());
		for (DocumentHistory version : info.getHistory())
			System.out.println("  versión " + version.getVersion() + " del " + version.getDate());
	}
}
