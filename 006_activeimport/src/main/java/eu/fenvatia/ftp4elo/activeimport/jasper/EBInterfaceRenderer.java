/*
 * Renders ebInterface XML with a Jasper template chosen by the format's version. Version 5.0 (in
 * any case) uses the 5p0 template and every other version uses the 4p3 one. The template is loaded
 * before renderReport, and a classpath logo is passed along.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import org.springframework.stereotype.Component;

@Component
public class EBInterfaceRenderer extends JasperRenderer {
	private InvoiceFormat fmt;

	public EBInterfaceRenderer(InvoiceFormat fmt) {
		this.fmt = fmt;
	}

	@Override
	public byte[] render(byte[] xml) throws Exception {
		String templateName = "ebInterface_4p3_QR_sample";
		boolean is5Invoice = fmt.getVersion().equalsIgnoreCase("5.0");
		if (is5Invoice) {
			templateName = "ebInterface_5p0_QR_sample";
		}
		this.loadTemplate(templateName);
		return this.renderReport(this.template, xml,
				this.getClass().getClassLoader().getResourceAsStream(this.baseClassPath + "dummy-logo.jpg"));
	}

}
