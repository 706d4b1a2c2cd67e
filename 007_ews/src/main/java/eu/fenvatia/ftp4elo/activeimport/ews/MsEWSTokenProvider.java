/*
 * Creates Exchange Web Services clients for Exchange Online that authenticate with OAuth bearer
 * tokens from the MSAL client-credentials flow. A caller first obtains a token from a client
 * secret or from a PFX certificate. It then passes that token and a mailbox address to
 * getAuthenticatedService, which sets the headers, the endpoint and impersonation. Each token call
 * builds a new confidential client application and blocks until the token request completes.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import com.google.common.collect.ImmutableSet;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MsEWSTokenProvider {
    

    private static final Logger log = LoggerFactory.getLogger(MsEWSTokenProvider.class);

    
    private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
    private static final String RESOUCE = "https://outlook.office365.com";
    
    private static final long REFRESH_BEFORE_EXPIRY_MS = Duration.ofMinutes(5).toMillis();
    private static long expiryTimeMs;
    private static String accessToken;
    
    public static ExchangeService getAuthenticatedService(String token, String senderAddr) throws URISyntaxException, Exception{
        CustomExchangeService service = new CustomExchangeService(ExchangeVersion.Exchange2010_SP2);
        // The token is fixed into a request header when the service is created, so a later token
        // needs a new service.
        service.getHttpHeaders().put("Authorization", "Bearer " + token);
        // X-AnchorMailbox tells Exchange Online which mailbox to route the request to; it is set
        // to the same address that is impersonated.
        service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
        service.setUrl(new URI(EWS_URL));

        // Impersonation by principal name makes each operation act on senderAddr's mailbox, not on
        // an identity of the app.
        service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));


        return service;


    }

    private static final String TENANT_NAME = "enter your tenant name here";
    private static final String AUTHORITY = "https://login.microsoftonline.com/" + TENANT_NAME;


    /**
     * authUrl is the MSAL authority. This app-only flow involves no user sign-in, only the client
     * id and the secret.
     */
    public static String aquireTokenSecret(String clientId, String clientSecret, String authUrl) throws MalformedURLException{
        IClientCredential credential = ClientCredentialFactory.createFromSecret(clientSecret);
        ConfidentialClientApplication cca = ConfidentialClientApplication
            .builder(clientId, credential)
            .authority(authUrl)
            .build();

        // The .default scope requests the application permissions already granted to the app for
        // the Exchange Online resource.
        Set<String> scope = ImmutableSet.of("https://outlook.office365.com/.default");
        ClientCredentialParameters parameters = ClientCredentialParameters
            .builder(scope)
            .build();
        final CompletableFuture<IAuthenticationResult> future = cca.acquireToken(parameters);

        // join blocks the caller. A failed token request surfaces as an unchecked
        // CompletionException, which is not among the declared exceptions.
        final IAuthenticationResult result = future.join();
        return result.accessToken();

    }
    public static String aquireTokenCertificate(String clientId, String pfxFileName, String pfxPassword, String authUrl) throws FileNotFoundException, IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException{
        File pfxFile = new File(pfxFileName);
            // Checking up front turns a wrong path into a FileNotFoundException that names the
            // file.
            if (!pfxFile.isFile()) {
                throw new FileNotFoundException("File not found: " + pfxFile.toString());
            }

            // try-with-resources closes the PFX stream once the credential has been read from it;
            // pfxPassword unlocks the key inside the file.
            try (FileInputStream is = new FileInputStream(pfxFile)) {
                IClientCredential credential = ClientCredentialFactory.createFromCertificate(is, pfxPassword);
                ConfidentialClientApplication cca = ConfidentialClientApplication
                    .builder(clientId, credential)
                    .authority(authUrl)
                    .build();

                Set<String> scope = ImmutableSet.of("https://outlook.office365.com/.default");
                ClientCredentialParameters parameters = ClientCredentialParameters
                    .builder(scope)
                    .build();
                final CompletableFuture<IAuthenticationResult> future = cca.acquireToken(parameters);

                final IAuthenticationResult result = future.join();
                return result.accessToken();
            }
    }


}
