package com.briderix.framework.tools.repositorio;

import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionDatosNoEncontrados;
import com.briderix.framework.core.persistencia.servicios.excepciones.ExcepcionServicio;
import com.briderix.framework.tools.repositorio.vo.DocumentVO;
import com.briderix.framework.tools.repositorio.vo.FolderVO;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Repositorio de documentos que el framework carga como plug-in: se configura con init y
 * trabaja con rutas relativas a la carpeta del usuario.
 */
public abstract class ManagerFileRepository {

	/** Nombre con el que el framework identifica la implementación. */
	public abstract String getNameId();

	public abstract void init(Properties propiedades);

	public abstract List<DocumentVO> listDocument(String uri) throws ExcepcionServicio;

	public abstract List<FolderVO> listFolder(String uri) throws ExcepcionServicio;

	public abstract List<DocumentVO> listAllDocument(String uri) throws ExcepcionServicio;

	public abstract InputStream readDocument(String uri, String version)
			throws ExcepcionDatosNoEncontrados, ExcepcionServicio;

	public abstract void removeDocument(String uri) throws ExcepcionServicio;

	public abstract List<DocumentVO> searchByText(String texto) throws ExcepcionServicio;

	public abstract List<DocumentVO> searchByTitle(String titulo) throws ExcepcionServicio;

	public abstract List<DocumentVO> searchByTitleInto(String folder, String titulo) throws ExcepcionServicio;

	public abstract List<DocumentVO> searchByDescription(String descripcion) throws ExcepcionServicio;

	/** Comprueba que el repositorio responde con la configuración dada. */
	public abstract boolean test();
}
