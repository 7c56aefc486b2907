package com.briderix.repositorio;

/**
 * Usuario del gestor documental.
 */
public class User {
	private String home;

	public User(String home) {
		this.home = home;
	}

	/** Referencia a la carpeta del usuario: protocolo://almacén/id. */
	public String getHome() {
		return home;
	}
}
