package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Base of the invoice renderers: loads a compiled report template from the class path (folder
 * baseClassPath, name + ".jasper") and fills it with the invoice XML. The templates and the
 * JasperReports engine are not part of this build, so rendering fails with an exception telling
 * so; format detection does not need them.
 */
public abstract class JasperRenderer {
	protected String baseClassPath = "eu/fenvatia/ftp4elo/activeimport/jasper/templates/";
	protected byte[] template = null;

	/**
	 * Renders the invoice XML to PDF.
	 */
	public abstract byte[] render(byte[] xml) throws Exception;

	protected void loadTemplate(String name) throws Exception {
		String resource = baseClassPath + name + ".jasper";
		try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(resource)) {
			if (is == null)
				throw new Exception("Report template not found on the class path: " + resource);
			template = IOUtils.toByteArray(is);
		}
	}

	protected byte[] renderReport(byte[] template, byte[] xml, InputStream logo) throws Exception {
		try {
			if (template == null)
				throw new Exception("No report template loaded");
			throw new Exception("Rendering needs the JasperReports engine, which is not part of this build");
		} finally {
			if (logo != null)
				logo.close();
		}
	}
}
