/*
 * Names the two HTTP server engines the application can run on.
 */
package eu.fenvatia.ftp4elo.http;

public enum HttpServerEngine 
{
    TJWS, Tomcat10
}
