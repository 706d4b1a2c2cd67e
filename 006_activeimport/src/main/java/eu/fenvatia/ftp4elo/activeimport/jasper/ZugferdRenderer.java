package eu.fenvatia.ftp4elo.activeimport.jasper;

/**
 * Renders a ZUGFeRD invoice: it is mapped to ebInterface (ZugferdPostprocessor) and filled into
 * the ebInterface 4.3 template.
 */
public class ZugferdRenderer extends JasperRenderer {

	@Override
	public byte[] render(byte[] xml) throws Exception {
		// The template reads ebInterface records, so the ZUGFeRD XML is mapped first.
		byte[] ebInterface = new ZugferdPostprocessor().process(xml);
		this.loadTemplate("ebInterface_4p3_QR_sample");
		// renderReport closes this stream. A missing logo resource gives null, and the report gets
		// no logo.
		return this.renderReport(this.template, ebInterface,
				this.getClass().getClassLoader().getResourceAsStream(this.baseClassPath + "dummy-logo.jpg"));
	}
}
