/*
 * Binds the EloSessionManager singleton to the web application's lifetime. Startup obtains it for
 * this servlet context, and shutdown obtains it again and calls destroy on it. Exceptions from
 * either step are printed and swallowed, so they do not abort deployment or undeployment.
 */
package at.elo.remoting;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EloServletContextListener implements ServletContextListener {

	protected Logger log = LoggerFactory.getLogger(EloServletContextListener.class);

	/**
	 * @see ServletContextListener#contextInitialized(ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent sce) {
		try {
			EloSessionManager.getInstance(sce.getServletContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see ServletContextListener#contextDestroyed(ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent sce) {
		 try {
			EloSessionManager.getInstance(sce.getServletContext()).destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
