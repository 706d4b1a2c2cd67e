/*
 * Lifecycle contract for an embedded web server: start, serve and stop.
 */
package eu.fenvatia.ftp4elo.http;

public interface IJavaWebServer {
    public void serve();
    public void stop();
    public void start();
}
