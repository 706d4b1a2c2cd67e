/* Stand-in for an ELO Automation Services (ELOas) server, which no package provides: it answers the HTTP calls the code makes, written from the callers. */
package de.elo.as.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small ELOas on 127.0.0.1. Every path that ends in "/as-&lt;repository&gt;/as" (e.g. /as-Archive/as) takes
 * {@code GET ?cmd=run|get&name=<ruleset>[&param1=..&param2=..][&userid=..]}: it runs the ruleset
 * file {@code <name>.js} of the ruleset folder in a new Nashorn engine and answers 200 with the
 * value of the script's last statement as UTF-8 text ("" for null/undefined). run and get are
 * the same here. The script sees {@code param1} ... (at least param1 to param3; "" when not sent),
 * {@code params} (the sent parameters as a String[] up to the highest number) and {@code userId}
 * (null when not sent). Unknown ruleset: 404; bad request: 400; script error: 500, each with
 * the message as text.
 * <p>
 * Run alone: {@code java -cp "target/lib/*" de.elo.as.standin.ELOASStandInServer <ruleset folder> [port]};
 * it prints its base URL.
 */
public class ELOASStandInServer {

	private static final Logger logger = LoggerFactory.getLogger(ELOASStandInServer.class);

	private final File rulesetDir;
	private HttpServer server;

	public ELOASStandInServer(File rulesetDir) {
		this.rulesetDir = rulesetDir;
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free port. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		if (logger.isInfoEnabled())
			logger.info("ELOas stand-in listening on " + getBaseUrl() + " with rulesets of " + rulesetDir);
		return server.getAddress().getPort();
	}

	/** The URL to give the callers, e.g. http://127.0.0.1:9095/as-Archive/as. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/as-Archive/as";
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int status;
		String body;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String cmd = q.get("cmd");
			String name = q.get("name");
			if (!ex.getRequestURI().getPath().matches(".*/as-[^/]+/as")) {
				status = 404;
				body = "No ELOas endpoint: " + ex.getRequestURI().getPath();
			} else if (!"run".equalsIgnoreCase(cmd) && !"get".equalsIgnoreCase(cmd)) {
				status = 400;
				body = "Unknown cmd: " + cmd;
			} else if (name == null || name.isEmpty() || !name.matches("[^/\\\\]+") || name.startsWith(".")) {
				status = 400;
				body = "Bad ruleset name: " + name;
			} else if (!new File(rulesetDir, name + ".js").isFile()) {
				status = 404;
				body = "Ruleset not found: " + name;
			} else {
				status = 200;
				body = run(new File(rulesetDir, name + ".js"), q);
			}
		} catch (Exception e) {
			logger.error("Ruleset failed: " + e.getMessage(), e);
			status = 500;
			body = String.valueOf(e.getMessage());
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String run(File file, Map<String, String> q) throws Exception {
		int max = 3;
		for (String key : q.keySet())
			if (key.matches("param[1-9][0-9]{0,2}"))
				max = Math.max(max, Integer.parseInt(key.substring(5)));
		List<String> params = new ArrayList<String>();
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
		for (int i = 1; i <= max; i++) {
			String v = q.containsKey("param" + i) ? q.get("param" + i) : "";
			engine.put("param" + i, v);
			params.add(v);
		}
		engine.put("params", params.toArray(new String[0]));
		engine.put("userId", q.get("userid"));
		if (logger.isInfoEnabled())
			logger.info("Running ruleset " + file.getName() + " for user " + q.get("userid"));
		Object ret = engine.eval(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		if (ret == null || ScriptObjectMirror.isUndefined(ret))
			return "";
		// the text JavaScript makes of the value (3, not 3.0)
		engine.put("result", ret);
		return String.valueOf(engine.eval("String(result)"));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> ret = new HashMap<String, String>();
		if (raw == null)
			return ret;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			ret.put(k.toLowerCase(), v);
		}
		return ret;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: ELOASStandInServer <ruleset folder> [port]");
			System.exit(2);
		}
		ELOASStandInServer s = new ELOASStandInServer(new File(args[0]));
		s.start(args.length > 1 ? Integer.parseInt(args[1]) : 9095);
		System.out.println(s.getBaseUrl());
	}
}
