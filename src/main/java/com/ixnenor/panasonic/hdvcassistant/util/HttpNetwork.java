package com.ixnenor.panasonic.hdvcassistant.util;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Basic HTTP-request class.
 */
public final class HttpNetwork {

    /** Multipart request and buffer size constants */
    private static final String BOUNDARY_NAME            = "boundary";
    /**
     * Multipart framing requires CRLF line endings.
     */
    private static final String LINE_SEPARATOR           = "\r\n";
    /**
     * The literal "boundary" here must stay equal to BOUNDARY_NAME, which is sent in the
     * Content-type header; changing one requires changing the other.
     */
    private static final String BOUNDARY_SEPARATOR_START = "--boundary" + LINE_SEPARATOR;
    private static final String BOUNDARY_SEPARATOR_END   = "--boundary--" + LINE_SEPARATOR;
    /**
     * Chunk size used when draining response bodies.
     */
    private static final int    DEFAULT_BUFFER_SIZE      = 4096;

    /** One context serves every request, so the requests run one at a time. */
    private final BasicHttpContext context;
    /**
     * Built once in the constructor and shared by all three request methods.
     */
    private final DefaultHttpClient client;
    private String host;

    /**
     * Make a default HttpClient.
     * @param host Host name or IP
     * @param userName Username
     * @param password User password
     * @param retryCount The number of times a method will be retried
     * @param socketTimeout The connection and socket timeout
     */
    public HttpNetwork(String host, String userName, String password, int retryCount, int socketTimeout) {
        super();

        this.host = host;

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        // Disables Expect: 100-continue, so POST bodies are sent at once instead of waiting for an
        // interim response.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        // The same value, in milliseconds, bounds both connecting and waiting for data; 0 means no
        // limit.
        HttpConnectionParams.setConnectionTimeout(params, socketTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", sslSocketFactory, 443));

        // A thread-safe manager lets the client be called from different threads. The request
        // methods are also synchronized.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        client = new DefaultHttpClient(ccm, params);
        context = new BasicHttpContext();

        // Passing true lets requests that were already sent be retried too, POSTs included. The
        // handler is consulted only after an IOException.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, true) {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // executionCount counts the attempts made so far, so 1 logs the first message and
                // higher counts log the retry message. The actual decision is left to the parent,
                // which stops once the count exceeds retryCount.
                if (executionCount == 1) {
                    Log.i(getClass().getSimpleName(), "Executing HTTP Request");
                } else {
                    Log.i(getClass().getSimpleName(), "HTTP Request failed! Retrying...");
                }

                return super.retryRequest(exception, executionCount, context);
            }
        });

        // These credentials are offered whenever any host, port or realm challenges for
        // authentication.
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password);
        client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), credentials);
    }

    /**
     * Allow you to pass a GET request to the endpoint.
     * @param command Device address
     * @return Pair object {Error status, String response}
     */
    public synchronized Pair<Integer, String> getRequest(String command) {
        // Stays null if an exception is caught below, so callers must check for null before
        // reading the pair.
        Pair<Integer, String> result = null;

        try {
            HttpGet request = new HttpGet("http://" + host + "/" + command);
            request.addHeader("Connection", "Keep-Alive");
            HttpResponse response = client.execute(request, context);
            HttpEntity entity = response.getEntity();
            String responce = "";

            if (entity != null) {
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[DEFAULT_BUFFER_SIZE];

                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two 4096-byte reads still decodes correctly.
                for (int dataLength = bis.read(data); dataLength > 0; dataLength = bis.read(data)) {
                    buf.write(data, 0, dataLength);
                }

                responce = buf.toString("UTF-8");

                // Consuming the entity releases the connection back to the manager for reuse by
                // the next request.
                entity.consumeContent();
            }

            // Any status is returned, including error codes; only exceptions produce null.
            result = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), responce);
        } catch (ClientProtocolException e) {
            // Exceptions are logged and swallowed; the method then returns null.
            Log.e(getClass().getSimpleName(), e.toString());
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        } catch (IllegalStateException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }

        return result;
    }

    /**
     * Allow you to pass a POST request to the endpoint.
     * @param command Device address
     * @param body Custom XML data
     * @return Pair object {Error status, String Response}
     */
    public synchronized Pair<Integer, String> postRequest(String command, String body) {
        Pair<Integer, String> result = null;

        try {
            HttpPost request = new HttpPost("http://" + host + "/" + command);
            request.addHeader("Connection", "Keep-Alive");
            // The body is sent as a UTF-8 string entity.
            request.setEntity(new StringEntity(body, HTTP.UTF_8));
            HttpResponse response = client.execute(request, context);
            HttpEntity entity = response.getEntity();
            String responce = "";

            if (entity != null) {
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[DEFAULT_BUFFER_SIZE];

                // Reads the response the same way as getRequest.
                for (int dataLength = bis.read(data); dataLength > 0; dataLength = bis.read(data)) {
                    buf.write(data, 0, dataLength);
                }

                responce = buf.toString("UTF-8");

                entity.consumeContent();
            }

            // The status and body are returned whatever the code; only a caught exception leaves
            // the result null.
            result = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), responce);
        } catch (ClientProtocolException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        } catch (IllegalStateException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }

        return result;
    }

    /**
     * Allow you to pass a POST request to the endpoint.
     * @param command Device address
     * @param body Custom XML data
     * @return Pair object {Error status, String Response}
     */
    public synchronized Pair<Integer, String> addressBookUploadRequest(String command, String body) {
        Pair<Integer, String> result = null;

        try {
            HttpPost request = new HttpPost("http://" + host + "/" + command);
            request.addHeader("Connection", "Keep-Alive");
            // The boundary named here must match the separators written into the body below.
            request.addHeader("Content-type", "multipart/form-data, boundary=" + BOUNDARY_NAME);

            // Builds a single-part multipart body by hand: the opening separator, part headers
            // naming the file address.xml as text/xml, a blank line, the body, a blank line, then
            // the closing separator.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(BOUNDARY_SEPARATOR_START);
            stringBuilder.append("Content-Disposition: form-data; name=\"fname\"; filename=\"address.xml\"" + LINE_SEPARATOR);
            stringBuilder.append("Content-Type: text/xml" + LINE_SEPARATOR + LINE_SEPARATOR);
            // Trimmed so the part content begins directly after the blank line that ends the part
            // headers.
            stringBuilder.append(body.trim());
            stringBuilder.append(LINE_SEPARATOR + LINE_SEPARATOR);
            stringBuilder.append(BOUNDARY_SEPARATOR_END);

            String data = stringBuilder.toString();
            request.setEntity(new StringEntity(data, HTTP.UTF_8));
            HttpResponse response = client.execute(request, context);
            HttpEntity entity = response.getEntity();
            String responce = "";

            if (entity != null) {
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

                for (int dataLength = bis.read(buffer); dataLength > 0; dataLength = bis.read(buffer)) {
                    buf.write(buffer, 0, dataLength);
                }

                responce = buf.toString("UTF-8");

                entity.consumeContent();
            }

            // The returned pair has the same shape as those from the other request methods.
            result = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), responce);
        } catch (ClientProtocolException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        } catch (IllegalStateException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }

        return result;
    }

    /**
     * Close connection.
     */
    public void shutdown() {
        // Closes the pooled connections. Requests made after this point are not expected to
        // succeed.
        client.getConnectionManager().shutdown();
    }

}
