/*
 * Servlet filter that sets the request character encoding from the charset named in its
 * Content-Type header, then passes the request on down the chain.
 */
package eu.fenvatia.datagateway;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class UTF8PostFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, 
			ServletResponse response, 
			FilterChain filterChain) throws IOException, ServletException {

		String ctype = request.getContentType();
		
		int idx = -1;
		String charsetPrefix = "charset=";
		
		if (!Tools.isEmptyString(ctype)) {

			// Everything after the last "charset=" is taken, so "text/plain; charset=UTF-8" gives
			// "UTF-8". This must happen before any parameters are read, or it has no effect.
			if ((idx = ctype.lastIndexOf(charsetPrefix)) != -1) {
				String charset = ctype.substring(idx + charsetPrefix.length());

				request.setCharacterEncoding(charset);
			}
		}

		filterChain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig config) {
	}

}
