package eu.fenvatia.monitoring.impl.web;

/**
 * Type name "ServletContainerSource" registered for the monitoring configuration (ELOFtpConfig). No
 * property of the configuration takes it and no servlet reads it, so it carries no settings.
 */
public class ServletContainerSource {
}
