package eu.fenvatia.elo.easyapi;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs ELO Automation Services (ELOas) rulesets over HTTP, the way the XML import calls ELOas:
 * {@code GET <as URL>?cmd=run&name=<ruleset>&param1=..&param2=..}, the parameters numbered from 1
 * and sent only when not empty, plus {@code userid} for the user the rule runs for.
 * <p>
 * The as URL is the system property {@code eloas.url}, else the environment variable
 * {@code ELOAS_URL}, else derived from the IX URL of the session: {@code http://host:port/ix-<name>/ix}
 * gives {@code http://host:port/as-<name>/as}, the usual ELOas address of a repository. An IX URL
 * of another form needs the setting.
 */
public class ELOASScript {

	private static final Logger logger = LoggerFactory.getLogger(ELOASScript.class);

	private final String ixUrl;

	/** @param ixUrl the IX URL of the session, to derive the as URL from; may be null */
	ELOASScript(String ixUrl) {
		this.ixUrl = ixUrl;
	}

	/**
	 * Runs the ruleset and returns the text ELOas answers. An answer other than 2xx throws an
	 * IOException with the status and the text.
	 */
	public Object executeRule(String ruleset, String[] params, String userId) throws Exception {
		URIBuilder ub = new URIBuilder(getBaseUrl());
		ub.addParameter("cmd", "run");
		ub.addParameter("name", ruleset);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// Empty parameters are skipped, but the others keep their position. For example,
				// {"a", "", "c"} sends param1=a and param3=c.
				if (params[i] != null && params[i].length() > 0)
					ub.addParameter("param" + (i + 1), params[i]);
			}
		}
		if (userId != null && userId.length() > 0)
			ub.addParameter("userid", userId);
		URI uri = ub.build();

		if (logger.isInfoEnabled())
			logger.info("Running ELOas ruleset " + ruleset + " (" + uri + ")");
		// Only the connect timeout is set here, at 10 s. No read timeout is set.
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(10000).build();
		// A new client per call. Closing it also releases the connection.
		try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(rc).build()) {
			HttpResponse response = client.execute(new HttpGet(uri));
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so that the error message can include it.
			// UTF-8 applies only when the response names no charset.
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status < 200 || status >= 300)
				throw new IOException("ELOas ruleset " + ruleset + " failed with HTTP " + status + ": " + text);
			if (logger.isDebugEnabled())
				logger.debug("ELOas ruleset " + ruleset + " returned " + text);
			return text;
		}
	}

	/** The as URL (see the class comment). */
	String getBaseUrl() {
		// The system property takes precedence over the environment variable.
		String url = System.getProperty("eloas.url");
		if (url == null || url.isEmpty())
			url = System.getenv("ELOAS_URL");
		if (url != null && !url.isEmpty())
			return url;
		if (ixUrl != null && ixUrl.matches("(?i)https?://[^?#]*/ix-[^/?#]+/ix/?"))
			return ixUrl.replaceFirst("(?i)/ix-([^/?#]+)/ix/?$", "/as-$1/as");
		throw new IllegalStateException("No ELOas URL: set eloas.url or ELOAS_URL (IX URL " + ixUrl + ")");
	}
}
