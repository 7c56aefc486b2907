/*
 * Test helpers for a temporary store. crear writes a user file into the store and returns settings
 * that point at it, and plugin builds and initialises ManagerFileRepositoryAlfrescoImpl from those
 * settings. flujo turns text into a UTF-8 stream and leer turns a stream back into text, so tests
 * can compare documents as plain strings.
 */
package com.briderix.gestor_documental;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Almacenes del stand-in para las pruebas: un usuario juan/secreto y los ajustes del plug-in.
 */
final class Almacenes {

	static Properties crear(File almacen) throws IOException {
		// Writes a single user, juan=secreto, matching the username and password set below.
		// writeString replaces any earlier file of the same name.
		Files.writeString(new File(almacen, "usuarios.properties").toPath(), "juan=secreto\n");
		Properties ajustes = new Properties();
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_USERNAME, "juan");
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_PASSWORD, "secreto");
		// The server URL is a file: URL of the store folder itself, so every temporary folder
		// gives its own separate store.
		ajustes.setProperty(ManagerFileRepositoryAlfrescoImpl.PARAM_URL_SERVIDOR_ALFRESCO, "file:" + almacen.getAbsolutePath());
		return ajustes;
	}

	static ManagerFileRepositoryAlfrescoImpl plugin(Properties ajustes) {
		ManagerFileRepositoryAlfrescoImpl repositorio = new ManagerFileRepositoryAlfrescoImpl();
		repositorio.init(ajustes);
		return repositorio;
	}

	static InputStream flujo(String texto) {
		return new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8));
	}

	static String leer(InputStream in) throws IOException {
		// try-with-resources on the parameter closes the caller's stream even when reading fails.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
