/*
 * Describes a detected invoice: type, version, profile, title, renderer, PDF flag, raw XML and
 * source file. The static detectFormat chain reads a file or stream into bytes and tries
 * ZugferdAnalyzer, then EBInterfaceAnalyzer. The first analyzer result that carries a type is
 * returned. Unrecognised bytes that start like a PDF become a plain PDF format. detectFormats
 * applies this to a list of files and keeps only the hits.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class InvoiceFormat {
	private String version = null;
	private InvoiceFormatType formatType = null;
	private String profile = null;
	private String title = null;
	private JasperRenderer renderer = null;
	private boolean pdf = false;
	private byte[] xmlData = null;
	private File file = null;

	public InvoiceFormatType getFormatType() {
		return formatType;
	}

	public void setFormatType(InvoiceFormatType formatType) {
		this.formatType = formatType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	/**
	 * Only .pdf and .xml names (any case) are tried; failing or unrecognised files are skipped
	 * silently, so the result can be shorter than the input or empty.
	 */
	public static InvoiceFormat[] detectFormats(File[] fileList) {
		ArrayList<InvoiceFormat> ret = new ArrayList<InvoiceFormat>();
		for (File f : fileList) {
			if ((f.getName().toLowerCase().endsWith(".pdf")) || (f.getName().toLowerCase().endsWith(".xml"))) {
				try {
					InvoiceFormat fmt = detectFormat(f);
					if (fmt != null) {
						ret.add(fmt);
					}
				} catch (InstantiationException | IllegalAccessException | IOException e) {
				}
			}
		}
		return ret.toArray(new InvoiceFormat[0]);
	}

	/**
	 * The stream is closed by try-with-resources; the source file is attached only when a format
	 * was detected.
	 */
	public static InvoiceFormat detectFormat(File file) throws InstantiationException, IllegalAccessException, IOException {
		InvoiceFormat fmt = null;
		try (FileInputStream fis = new FileInputStream(file)) {
			fmt = detectFormat(fis);
			if (fmt != null) {
				fmt.setFile(file);
			}
		}
		return fmt;
	}

	public static InvoiceFormat detectFormat(InputStream is) throws InstantiationException, IllegalAccessException, IOException {
		InvoiceFormat fmt = null;
		fmt = detectFormat(IOUtils.toByteArray(is));
		return fmt;
	}

	public static InvoiceFormat detectFormat(byte[] xml) throws InstantiationException, IllegalAccessException {
		InvoiceFormat fmt = null;

		// Analyzers run in this order, and an exception moves on to the next one, e.g. when
		// EBInterfaceAnalyzer rejects non-ebInterface XML; newInstance sits outside the try, so
		// its failures propagate.
		Class<? extends FormatAnalyzerBase>[] analyzerClasses = new Class[] { ZugferdAnalyzer.class,
				EBInterfaceAnalyzer.class };
		boolean isPDF = false;
		
		// Check for PDF Header
		if ((xml.length >= 3) && (xml[0] == 0x25) && (xml[1] == 0x50) && (xml[2] == 0x44)) {
			isPDF = true;
		}

		for (Class<? extends FormatAnalyzerBase> clazz : analyzerClasses) {
			FormatAnalyzerBase fa = clazz.newInstance();
			try {
				fmt = fa.getInvoiceFormat(xml);
				if ((fmt != null) && (fmt.getFormatType() != null)) {
					break;
				}
			} catch (Exception ex) {
				// ignore
			}
		}
		// A PDF that no analyzer recognised becomes a plain PDF format with pdf set; otherwise a
		// result without a type is dropped, so unrecognised data yields null.
		if ((fmt == null || fmt.getFormatType() == null) && isPDF) {
			fmt = new InvoiceFormat();
			fmt.setFormatType(InvoiceFormatType.PDF);
			fmt.setPdf(isPDF);
		} else if ((fmt != null) && (fmt.getFormatType() == null)) {
			fmt = null;
		}
		return fmt;
	}

	public JasperRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(JasperRenderer renderer) {
		this.renderer = renderer;
	}

	public boolean isPdf() {
		return pdf;
	}

	public void setPdf(boolean pdf) {
		this.pdf = pdf;
	}

	public byte[] getXmlData() {
		return xmlData;
	}

	public void setXmlData(byte[] xmlData) {
		this.xmlData = xmlData;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
