/*
 * Wraps one Apache HttpClient instance to call JSON web services. The constructor sets timeouts
 * and installs two interceptors. The request interceptor stamps every outgoing request with agent,
 * accept and identity headers, plus any headers registered through appendAdditionalHeader. The
 * response interceptor unwraps gzip bodies. webGet and webDelete build a query string from a
 * parameter map, and webInvoke sends a JSON body by PUT or POST. Each returns the body as a UTF-8
 * string, or throws IOException for statuses of 400 and up. Each call overwrites this instance's
 * last status code and response headers, and all instances share one static cookie-holding
 * context.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ServiceProxy {

        private final String TAG = LoggingUtility.getTagFromObject(this);
        /**
         * Used only to report query-value encoding failures; request failures are logged through
         * android.util.Log with a fixed tag and the URL as the message.
         */
        private LoggingUtility logger = new LoggingUtility(TAG);

        private static final String CHARSET_NAME = "UTF-8";
        /**
         * Built once in the constructor by buildAgentLine and sent as User-Agent on every request.
         */
        private final String agentLine;
        private final DefaultHttpClient httpClient;
        /**
         * Headers added to every request that does not already carry that name. Being a TreeMap,
         * they are added in ascending key order. The field is assigned at the end of the
         * constructor, which works because the interceptor reads it only when a request actually
         * runs.
         */
        private final Map<String, String> additionalHeaders;
        /**
         * Headers of the most recent response that got a status line; null until then, which
         * getLastResponseHeaders turns into an empty array.
         */
        private Header[] lastResponseHeaders;
        /**
         * Static, so every ServiceProxy instance sends requests through this one context and its
         * single cookie store. Cookies set by a response to one instance go out with later
         * requests from any instance.
         */
        private static final HttpContext localContext = ServiceProxy.getHttpContext();

        /**
         * Status of the most recent response this instance received; 0 before the first one. It is
         * not cleared when a call starts, so a call that fails before any response leaves the
         * previous value here.
         */
        private int statusCode;

        /**
         * Non-positive timeouts fall back to the defaults, so passing 0 or -1 means the default
         * rather than no timeout. The Android context is used only here. The auth context and
         * client key are captured by the request interceptor and read on every request.
         */
        public ServiceProxy(final Context context, final AuthContext authorizationContext, final UUID clientKey, int connectionTimeoutMs, int socketTimeoutMs) {
                connectionTimeoutMs = connectionTimeoutMs <= 0 ? DefaultSettings.CONNECTION_TIMEOUT : connectionTimeoutMs;
                socketTimeoutMs = socketTimeoutMs <= 0 ? DefaultSettings.SO_TIMEOUT : socketTimeoutMs;
                this.agentLine = buildAgentLine(context);

                String versionName = "unknown";

                try {
                        // The calling package's version name feeds the application-version header;
                        // if the lookup fails the header carries "unknown".
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                }
                catch (NameNotFoundException e) {
                        // Ignore this error. It should never be thrown.
                }

                // Copied into a final local so the anonymous interceptor below can capture it.
                final String versionString = versionName;

                final HttpParams myParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(myParams, connectionTimeoutMs);
                HttpConnectionParams.setSoTimeout(myParams, socketTimeoutMs);
                this.httpClient = new DefaultHttpClient(myParams);

                // Runs inside httpClient.execute, after the calling method has set its own
                // headers, so per-call headers are already visible to the containsHeader check
                // below.
                this.httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                                // setHeader replaces any value of the same name, so these five
                                // headers override whatever a caller set for them.
                                request.setHeader("User-Agent", agentLine);
                                request.setHeader("Accept", "application/json");
                                request.setHeader("Accept-Charset", "utf-8");
                                request.setHeader("Accept-Encoding", "gzip");
                                request.setHeader("Accept-Language", "en-US");

                                // Without an auth context no identity headers are sent at all, and
                                // clientKey is never dereferenced.
                                if (authorizationContext != null) {
                                        // These are additional SmartCare headers expected by the Resource Center Web services
                                        request.addHeader("X-TorneTia-SmartCare-Platform", "Android");
                                        // addHeader appends rather than replaces. The user,
                                        // culture and environment headers below are sent only when
                                        // non-null and non-empty.
                                        request.addHeader("X-TorneTia-SmartCare-CustomerID", authorizationContext.getCustomerId());
                                        request.addHeader("X-TorneTia-SmartCare-ApplicationID", authorizationContext.getApplicationId());
                                        request.addHeader("X-TorneTia-SmartCare-SessionID", clientKey.toString());
                                        request.addHeader("X-TorneTia-SmartCare-PlatformVersion", android.os.Build.VERSION.RELEASE);
                                        request.addHeader("X-TorneTia-SmartCare-ApplicationVersion", versionString);
                                        if (authorizationContext.getUserId() != null && authorizationContext.getUserId().length() > 0) {
                                                request.addHeader("X-TorneTia-SmartCare-UserID", authorizationContext.getUserId());
                                        }
                                        if (authorizationContext.getCulture() != null && authorizationContext.getCulture().length() > 0) {
                                                request.addHeader("X-TorneTia-SmartCare-Culture", authorizationContext.getCulture());
                                        }
                                        if (authorizationContext.getEnvironment() != null && authorizationContext.getEnvironment().length() > 0) {
                                                request.addHeader("X-TorneTia-SmartCare-Environment", authorizationContext.getEnvironment());
                                        }
                                }
                                
                                if (additionalHeaders.size() > 0) {
                                    Iterator<String> itr = additionalHeaders.keySet().iterator();
                                    while (itr.hasNext()) {
                                        String key = itr.next();
                                        // An additional header is skipped when the request already
                                        // has one of that name. The fixed headers above, and
                                        // headers set by webInvoke, therefore take precedence; for
                                        // example, an additional "Accept" entry is never sent.
                                        if (!request.containsHeader(key))
                                        {
                                            // Add additional header
                                            request.addHeader(key, additionalHeaders.get(key));
                                        }
                                    }
                                }
                        }
                });

                // The request asks for gzip itself, so this interceptor decompresses. When the
                // entity's Content-Encoding lists gzip among its elements, the entity is wrapped
                // in a GzipDecompressingEntity so later readers get plain bytes. Responses with no
                // body or no gzip element pass through unchanged.
                this.httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
                        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                                final HttpEntity entity = response.getEntity();
                                if (entity == null) {
                                        return;
                                }

                                final Header encodingHeader = entity.getContentEncoding();
                                if (encodingHeader != null) {
                                        final HeaderElement[] codecs = encodingHeader.getElements();
                                        for (int i = 0; i < codecs.length; i++) {
                                                if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                                        // Stops at the first gzip element so the body is
                                                        // never wrapped twice.
                                                        return;
                                                }
                                        }
                                }
                        }
                });
                additionalHeaders = new TreeMap<String, String>();
        }

        /**
         * Uses the default connection and socket timeouts.
         */
        public ServiceProxy(final Context context, final AuthContext authorizationContext, final UUID clientKey) {
                this(context, authorizationContext, clientKey, DefaultSettings.CONNECTION_TIMEOUT, DefaultSettings.SO_TIMEOUT);
        }

        /**
         * Same as webGet with an empty parameter map, so the URL is requested unchanged.
         */
        public String webGet(final String url) throws ClientProtocolException, IOException {
                return webGet(url, new HashMap<String, String>());
        }
        
        public String webGet(final String url, Map<String, String> params) throws ClientProtocolException, IOException {
                String getUrl = url;
                int i = 0;
                for(Map.Entry<String, String> param : params.entrySet())
                {
                    if(i==0) {
                        getUrl += "?";
                    } else {
                        getUrl += "&";
                    }

                    try {

                    	getUrl += param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                    } catch(UnsupportedEncodingException e) {
                        // Java always supports UTF-8, so this branch is not expected to run; if it
                        // did, that pair would be left out.
                        logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
                    }
                    i++;
                }

                final HttpGet request = new HttpGet(getUrl);

                try {
                        // Goes through the shared static context, so cookies from earlier
                        // responses are sent and new ones stored.
                        final HttpResponse response = this.httpClient.execute(request, localContext);
                        this.lastResponseHeaders = response.getAllHeaders();
                        this.statusCode = response.getStatusLine().getStatusCode();
                        // 401 = Unauthorized, 403 = Forbidden, 404 = Not Found
                        if (this.statusCode >= 400) {
                            // Thrown inside the try, so the IOException handler below logs and
                            // aborts the request before it reaches the caller; getStatusCode then
                            // tells a 404 from a 500.
                            throw new IOException("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.");
                        }

                        final HttpEntity entity = response.getEntity();
                        if (entity == null) {
                                // A response without an entity yields null rather than an empty
                                // string, so callers must check for null.
                                return null;
                        }
                        // With no charset in the Content-Type, the body is decoded as UTF-8.
                        return EntityUtils.toString(entity, CHARSET_NAME);
                }
                catch (ClientProtocolException e) {
                        Log.e("URL connect failed", url);
                        // Aborting releases the underlying connection, whose response body was
                        // never read.
                        if (request != null && !request.isAborted()) request.abort();
                        throw e;
                }
                catch (IOException e) {
                        // A 401 is logged as a warning and anything else, other statuses or
                        // network errors, as an error; the exception is then rethrown unchanged.
                        if (this.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                                Log.w("URL access denied", url);
                        }
                        else {
                                Log.e("URL connect failed", url);
                        }
                        if (request != null && !request.isAborted()) request.abort();
                        throw e;
                }
        }

        /**
         * Same as webDelete with an empty parameter map.
         */
        public String webDelete(final String url) throws ClientProtocolException, IOException {
                return webDelete(url, new HashMap<String, String>());
        }

        /**
         * Builds the query string exactly as webGet does and sends a DELETE. For statuses of 400
         * and up, the exception message ends with the status code, e.g. "error # 404".
         */
        public String webDelete(final String url, Map<String, String> params) throws ClientProtocolException, IOException {
                String getUrl = url;
                int i = 0;
                for(Map.Entry<String, String> param : params.entrySet())
                {
                        if(i==0) {
                                getUrl += "?";
                        } else {
                                getUrl += "&";
                        }

                        try {

                                getUrl += param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                        } catch(UnsupportedEncodingException e) {
                                logger.logError(String.format("Could not encode Url. Exception: %s", Log.getStackTraceString(e)));
                        }
                        i++;
                }

                final HttpDelete request = new HttpDelete(getUrl);

                try {
                        final HttpResponse response = this.httpClient.execute(request, localContext);
                        this.lastResponseHeaders = response.getAllHeaders();
                        this.statusCode = response.getStatusLine().getStatusCode();
                        // 401 = Unauthorized, 403 = Forbidden, 404 = Not Found
                        if (this.statusCode >= 400) {
                                throw new IOException("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.error # "+this.statusCode);
                        }

                        final HttpEntity entity = response.getEntity();
                        if (entity == null) {
                                return null;
                        }
                        return EntityUtils.toString(entity, CHARSET_NAME);
                }
                catch (ClientProtocolException e) {
                        Log.e("URL connect failed", url);
                        if (request != null && !request.isAborted()) request.abort();
                        throw e;
                }
                catch (IOException e) {
                        if (this.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                                Log.w("URL access denied", url);
                        }
                        else {
                                Log.e("URL connect failed", url);
                        }
                        if (request != null && !request.isAborted()) request.abort();
                        throw e;
                }
        }

        /**
         * Sends json as the UTF-8 body of a PUT or POST. A null verb means POST, and the verb is
         * trimmed and upper-cased, so " put " selects PUT. Any other verb, such as "PATCH", throws
         * ClientProtocolException before anything is sent or logged. A null json sends an empty
         * body.
         */
        public String webInvoke(final String url, String verb, String json, Map<String, String> headers) throws ClientProtocolException, IOException {
                if (verb == null) verb = "POST";
                if (json == null) json = "";

                HttpEntityEnclosingRequestBase request = null;
                final String formattedVerb = verb.trim().toUpperCase();

                if (formattedVerb.equals("PUT")) {
                        request = new HttpPut(url);
                }
                else if (formattedVerb.equals("POST")) {
                        request = new HttpPost(url);
                }
                else {
                        throw new ClientProtocolException(String.format("The provided HTTP verb '%s' is not supported.", verb));
                }

                // Set before the caller's headers, so an entry named Content-Type in headers
                // replaces it. The interceptor also skips any additional header whose name is
                // already present.
                request.setHeader("Content-Type", "application/json; charset=utf-8");
                
                if (headers != null) {
                	for (Map.Entry<String, String> entry : headers.entrySet()) {
                		// These are set before execute, so the interceptor's setHeader calls still
                		// replace User-Agent and the four Accept headers if they are given here.
                		request.setHeader(entry.getKey(), entry.getValue());
                	}
                }
                
                // StringEntity encodes the text as UTF-8, matching the charset declared in
                // Content-Type.
                request.setEntity(new StringEntity(json, CHARSET_NAME));

                try {
                        final HttpResponse response = this.httpClient.execute(request, localContext);
                        this.lastResponseHeaders = response.getAllHeaders();
                        this.statusCode = response.getStatusLine().getStatusCode();
                        // Statuses of 400 and up go through the IOException handler below, which
                        // logs and aborts before rethrowing.
                        if (this.statusCode >= 400) {
                                throw new IOException("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.error # "+this.statusCode);
                        }
                        final HttpEntity entity = response.getEntity();
                        if (entity == null) {
                                return null;
                        }
                        return EntityUtils.toString(entity, CHARSET_NAME);
                }
                catch (ClientProtocolException e) {
                        Log.e("URL connect failed", url);
                        if (request != null && !request.isAborted()) request.abort();
                        throw e;
                }
                catch (IOException e) {
                        if (this.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                                Log.w("URL access denied", url);
                        }
                        else {
                                Log.e("URL connect failed", url);
                        }
                        if (request != null && !request.isAborted()) request.abort();
                        throw e;
                }
        }
        
        /**
         * Sends the given verb with an empty body.
         */
        public String webInvoke(final String url, String verb) throws ClientProtocolException, IOException {
            return this.webInvoke(url, verb, "");
        }
        
        /**
         * Behaves like the four-argument webInvoke with no per-call headers, so only Content-Type
         * is set before the interceptor runs.
         */
        public String webInvoke(final String url, String verb, String json) throws ClientProtocolException, IOException {
            if (verb == null) verb = "POST";
            if (json == null) json = "";

            HttpEntityEnclosingRequestBase request = null;
            final String formattedVerb = verb.trim().toUpperCase();

            if (formattedVerb.equals("PUT")) {
                    request = new HttpPut(url);
            }
            else if (formattedVerb.equals("POST")) {
                    request = new HttpPost(url);
            }
            else {
                    throw new ClientProtocolException(String.format("The provided HTTP verb '%s' is not supported.", verb));
            }

            request.setHeader("Content-Type", "application/json; charset=utf-8");
            request.setEntity(new StringEntity(json, CHARSET_NAME));

            try {
                    final HttpResponse response = this.httpClient.execute(request, localContext);
                    this.lastResponseHeaders = response.getAllHeaders();
                    this.statusCode = response.getStatusLine().getStatusCode();
                    if (this.statusCode >= 400) {
                            throw new IOException("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.error # "+this.statusCode);
                    }
                    final HttpEntity entity = response.getEntity();
                    if (entity == null) {
                            return null;
                    }
                    return EntityUtils.toString(entity, CHARSET_NAME);
            }
            catch (ClientProtocolException e) {
                    Log.e("URL connect failed", url);
                    if (request != null && !request.isAborted()) request.abort();
                    throw e;
            }
            catch (IOException e) {
                    if (this.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                            Log.w("URL access denied", url);
                    }
                    else {
                            Log.e("URL connect failed", url);
                    }
                    if (request != null && !request.isAborted()) request.abort();
                    throw e;
            }
    }
        
        /**
         * Shuts down the connection manager and closes its connections; call it once the proxy is
         * no longer needed.
         */
        public void close() {
                if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                }
        }

        /**
         * Status of the last response this instance received, including the 400-and-up status
         * behind the most recent IOException.
         */
        public int getStatusCode() {
                return this.statusCode;
        }

        /**
         * Registers a header for every later request this proxy sends; registering an existing
         * name replaces its value. The name must be non-empty and the value non-null, otherwise
         * IllegalArgumentException is thrown. The header is still skipped on any request that
         * already carries that name.
         */
        public void appendAdditionalHeader(String name, String value)  {
                if(name != null && name.length() > 0)
                {
                        if(value == null) throw new IllegalArgumentException("value is null");
                        this.additionalHeaders.put(name, value);
                }
                else throw new IllegalArgumentException("name is null or empty");
        }
        
        /**
         * Removing a name that was never added does nothing; a null or empty name throws
         * IllegalArgumentException.
         */
        public void removeAdditionalHeader(String name)  {
                if(name != null && name.length() > 0)
                {
                        this.additionalHeaders.remove(name);
                }
                else throw new IllegalArgumentException("name is null or empty");
        }
        
        public void clearAdditionalHeaders() {
                this.additionalHeaders.clear();
        }

        /**
         * Never returns null: before any response it gives an empty array. Otherwise it returns
         * the stored array itself.
         */
        public Header[] getLastResponseHeaders() {
                return (this.lastResponseHeaders != null) ? this.lastResponseHeaders : new Header[0];
        }

        /**
         * Builds the shared static context. "http.cookie-store" is the attribute HttpClient reads
         * for its cookie store, so cookies persist across requests in this one BasicCookieStore.
         */
        private static HttpContext getHttpContext() {
                final HttpContext context = new BasicHttpContext();

                context.setAttribute("http.cookie-store", new BasicCookieStore());
                return context;
        }

        /**
         * Produces text like "T3 Android Client/12.0 (Maker; Brand; Model; SDK: 19; Display)". The
         * version code of the fixed package name is formatted with "#0.0", so 12 becomes "12.0".
         * If that package is not found, the "/version" part is left out and the device part still
         * follows.
         */
        private String buildAgentLine(final Context context) {
                final StringBuffer agentLine = new StringBuffer();

                agentLine.append("T3 Android Client");
                try {
                        final PackageInfo info = context.getPackageManager().getPackageInfo("com.tornetia.smartcare.android.t3", PackageManager.GET_META_DATA);
                        final DecimalFormat versionFormatter = new DecimalFormat("#0.0");

                        agentLine.append("/")
                                 .append(versionFormatter.format(info.versionCode));
                }
                catch (NameNotFoundException e) {
                }

                agentLine.append(" (");
                agentLine.append(android.os.Build.MANUFACTURER).append("; ");
                agentLine.append(android.os.Build.BRAND).append("; ");
                agentLine.append(android.os.Build.MODEL).append("; ");
                agentLine.append("SDK: ").append(android.os.Build.VERSION.SDK_INT).append("; ");
                agentLine.append(android.os.Build.DISPLAY);
                agentLine.append(")");

                return agentLine.toString();
        }
}
