package fenvatia.servlet.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.InitialContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet whose settings come from the configuration directory of its web application: the JNDI
 * entry java:comp/env/webappconfigdir, else the context parameter of that name. When
 * m_requireConfigFile is set, init() loads {@code <dir>/config.xml} (Properties XML) into m_config
 * and fails without it.
 */
public abstract class ContextBasedServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected static Logger logger = LoggerFactory.getLogger(ContextBasedServlet.class);

	/**
	 * A subclass sets this to false before init() runs to start without a config file. m_config
	 * then stays null.
	 */
	protected boolean m_requireConfigFile = true;
	protected Properties m_config = null;

	@Override
	public void init() throws ServletException {
		super.init();
		if (!m_requireConfigFile)
			return;
		// With no directory configured this is "./config.xml", resolved against the process's
		// working directory.
		File configFile = new File(getConfigDir(), "config.xml");
		if (!configFile.isFile())
			throw new ServletException("Configuration file " + configFile + " not found");
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(configFile)) {
			props.loadFromXML(is);
		} catch (Exception ex) {
			throw new ServletException("Cannot read " + configFile, ex);
		}
		if (logger.isInfoEnabled())
			logger.info(getServletName() + ": configuration read from " + configFile);
		// Assigned only after a complete read, so a failed init never leaves partial settings.
		m_config = props;
	}

	/** The configuration directory, or "." when none is set. */
	protected String getConfigDir() {
		String dir = null;
		try {
			dir = (String) new InitialContext().lookup("java:comp/env/webappconfigdir");
		} catch (Exception e) {
			dir = getServletContext().getInitParameter("webappconfigdir");
		}
		return dir != null ? dir : ".";
	}

	@Override
	public void destroy() {
		m_config = null;
		super.destroy();
	}
}
