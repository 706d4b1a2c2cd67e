package eu.fenvatia.ftp4elo.activeimport.ews;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

/**
 * The Exchange service the downloader talks through; the one place to adapt the stock
 * ews-java-api service (HTTP client, headers) without touching the callers.
 */
public class CustomExchangeService extends ExchangeService
{
    public CustomExchangeService(ExchangeVersion requestedServerVersion)
    {
        // The requested server version is passed on unchanged. The class overrides nothing else.
        super(requestedServerVersion);
    }
}
