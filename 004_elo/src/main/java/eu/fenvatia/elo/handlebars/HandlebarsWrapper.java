/*
 * Renders a single template string against one root object. compile rejects an empty template or a
 * null root. It then creates a Handlebars engine, registers the helpers, compiles the template
 * inline and applies it.
 */
package eu.fenvatia.elo.handlebars;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;

import java.io.IOException;

public class HandlebarsWrapper {

	private String template;
	private Object rootObject;
	
	public HandlebarsWrapper(String template, Object rootObject) {
		this.template = template;
		this.rootObject = rootObject;
	}
	
	public Object compile() throws IOException {
		if(template == null || template.length()==0) {
			throw new IllegalArgumentException("Template is empty");
		}
		if(rootObject == null) {
			throw new IllegalArgumentException("RootObject is empty");
		}
		
		Handlebars hb = new Handlebars();
		// Registering the class exposes the static helpers; the instance registration is needed
		// for ifCond, which is not static.
		hb.registerHelpers(HandlebarsHelper.class);
		hb.registerHelpers(new HandlebarsHelper());
		Template templ = hb.compileInline(this.template);
		return templ.apply(rootObject);
	}
    
}
