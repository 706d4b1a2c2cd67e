/*
 * Passes a fixed identifier string to the rendering postprocessor base.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

public class ZugferdPostprocessor extends RenderingPostprocessor {
	public ZugferdPostprocessor() {
		super("austriapro/ebInterface-ZUGFeRD");
	}
}
