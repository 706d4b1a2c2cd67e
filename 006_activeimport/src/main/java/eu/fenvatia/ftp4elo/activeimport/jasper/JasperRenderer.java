package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

/**
 * Base of the invoice renderers: compiles a report source from the class path (folder
 * baseClassPath, name + ".jrxml"), fills it with the invoice XML and exports it to PDF. The
 * template's XPath query selects the records (line items) of the XML data source; the logo is
 * its image parameter LOGO.
 */
public abstract class JasperRenderer {
	protected String baseClassPath = "eu/fenvatia/ftp4elo/activeimport/jasper/templates/";
	protected JasperReport template = null;
	/** compiled templates by class-path resource */
	private static final Map<String, JasperReport> COMPILED = new ConcurrentHashMap<String, JasperReport>();

	/**
	 * Renders the invoice XML to PDF.
	 */
	public abstract byte[] render(byte[] xml) throws Exception;

	/** Compiles a template once; later loads of the same resource take the compiled report. */
	protected void loadTemplate(String name) throws Exception {
		// Example: name "invoice" gives
		// eu/fenvatia/ftp4elo/activeimport/jasper/templates/invoice.jrxml. The cache key holds the
		// folder, so a subclass with another baseClassPath gets its own entry.
		String resource = baseClassPath + name + ".jrxml";
		template = COMPILED.get(resource);
		if (template != null)
			return;
		// The stream is closed even when compiling fails. A failed compile puts nothing in the
		// cache, so the next call compiles again.
		try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(resource)) {
			if (is == null)
				throw new Exception("Report template not found on the class path: " + resource);
			template = JasperCompileManager.compileReport(is);
		}
		// Two threads may compile the same resource at once. The later put replaces the earlier
		// report, and both come from the same source.
		COMPILED.put(resource, template);
	}

	/**
	 * This method owns logo and closes it on every path, also when the template is missing or
	 * filling throws. A null logo leaves LOGO null.
	 */
	protected byte[] renderReport(JasperReport template, byte[] xml, InputStream logo) throws Exception {
		try {
			if (template == null)
				throw new Exception("No report template loaded");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("LOGO", logo == null ? null : ImageIO.read(logo));
			// The template must declare a query: its text is the XPath that selects the records.
			JRXmlDataSource ds = new JRXmlDataSource(new ByteArrayInputStream(xml), template.getQuery().getText(), true);
			return JasperExportManager.exportReportToPdf(JasperFillManager.fillReport(template, params, ds));
		} finally {
			if (logo != null)
				logo.close();
		}
	}
}
