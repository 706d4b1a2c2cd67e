package at.elo.remoting;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility-Class for proxy download purposes
 */

public class HTTPProxyClass
    {
    /**
     * Copy buffer of 16 KB used by both download methods.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * downloads the specified URL and stores the content in an OutputStream
     * 
     * @param url the source URL to be downloaded
     * @param target the OutputStream to take the downloaded content
     * @throws Exception
     */
    public static void download(URL url, OutputStream target) throws Exception
        {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setUseCaches(false);
        // Only HTTP 200 is accepted; any other status, including redirects not followed by the
        // connection, throws after disconnecting.
        if (urlConnection.getResponseCode() == 200)
            {
            InputStream in = urlConnection.getInputStream();
            byte[] buf = new byte[BUFFER_SIZE];

            int len = 0;
            while ((len = in.read(buf, 0, buf.length)) != -1)
                target.write(buf, 0, len);
            // Neither the connection nor its stream is closed on a read or write failure, and
            // target is never closed here.
            urlConnection.disconnect();
            }
        else
            {
            urlConnection.disconnect();
            throw new Exception("Error proxy dowloading URL '" + url.toString() + "'");
            }
        }
    /**
     * handles proxy download for ELO-Servlets
     * 
     * @param surl source URL to be downloaded
     * @param response servlet response stub
     * @param fileName destination filename to be visible in the users download dialog
     * @throws Exception
     */
    public static void proxyDownload(String surl, HttpServletResponse response, String fileName) throws Exception
        {
        URL url = new URL(surl);
        proxyDownload(url, response, fileName);
        }
    /**
     * handles proxy download for ELO-Servlets
     * 
     * @param url source URL to be downloaded
     * @param response servlet response stub
     * @param fileName destination filename to be visible in the users download dialog
     * @throws Exception
     */
    public static void proxyDownload(URL url, HttpServletResponse response, String fileName) throws Exception
        {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setUseCaches(false);

        if (urlConnection.getResponseCode() == 200)
            {
            String contentType = urlConnection.getContentType();
            int contentLength = urlConnection.getContentLength();
            // A length of -1 means unknown and is not passed on to the response.
            if (contentLength > 0)
                response.setContentLength(contentLength);
            if (contentType != null)
                response.setContentType(contentType);
            if ((fileName != null) && (fileName.compareTo("") != 0))
                {
                response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                }

            // Both streams are closed by try-with-resources, even when copying fails.
            try (InputStream in = urlConnection.getInputStream();)
                {
                try (OutputStream out = response.getOutputStream();)
                    {
                    byte[] buf = new byte[BUFFER_SIZE];

                    int len = 0;
                    while ((len = in.read(buf, 0, buf.length)) != -1)
                        out.write(buf, 0, len);
                    urlConnection.disconnect();
                    }
                }
            }
        else
            {
            urlConnection.disconnect();
            throw new Exception("Error proxy dowloading URL '" + url.toString() + "'");
            }
        }
    }
