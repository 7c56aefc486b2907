/*
 * Plain value holder pairing a base string with a list of folder names; the setters store the
 * given references directly, and both fields start null.
 */
package com.briderix.gestor_documental;

import java.util.List;

public class CadenaFTPVO {
	String cadenaBase;
	List<String> listaCarpetas;
	
	public String getCadenaBase() {
		return cadenaBase;
	}
	public void setCadenaBase(String cadenaBase) {
		this.cadenaBase = cadenaBase;
	}
	public List<String> getListaCarpetas() {
		return listaCarpetas;
	}
	public void setListaCarpetas(List<String> listaCarpetas) {
		this.listaCarpetas = listaCarpetas;
	}
}
