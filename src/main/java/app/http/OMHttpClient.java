/*
 * Sends a single HTTP request through an Apache DefaultHttpClient, either on the caller's thread
 * or on a new NamedThread, and stores the outcome in public fields. A sendHttpRequest overload
 * records the request in requestInfo and then calls executeRequest, directly or through run.
 * executeRequest builds a POST, PUT or GET, applies the timeouts, executes it and reads the body,
 * unzipping it when the response says gzip. Errors become negative status codes, and a failed GET
 * may be retried once through HttpClient2. Asynchronous requests report back through callback and
 * the inherited handler. Callers then read getStatusCode, getResponseData and getResponseHeader.
 */
package app.http;

import app.device.state.AppConstants;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.demeter.RecordUtils;
import app.net.http.ConnectionOptions;
import app.net.http.HeaderMap;
import app.net.http.HttpClient2;
import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import app.net.http.RequestBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Holds the state of one request at a time: requestInfo, statusCode, responseBody and the
 * inherited headers are overwritten by each executeRequest, so starting a new request on the same
 * instance replaces the results of the previous one.
 */
public class OMHttpClient extends RequestBase implements Runnable {

	/** OM.OMHttpClient.  */
	public static String TAG;
	
	/** The THREAD_NAME. */
	public static String THREAD_NAME;
	
	/** The contentTypeHeader. */
	public static String contentTypeHeader;
	
	/** The defaultContentType. */
	public static String defaultContentType;

	/** The HTTP_METHODS. */
	public static String HTTP_METHODS[];

	/** The acceptEncodingHeader. */
	public static String acceptEncodingHeader;
	
	/** The contentEncodingHeader. */
	public static String contentEncodingHeader;
	
	/** The statusCode. */
	public int statusCode;

	/** The responseBody. */
	public String responseBody;

	/** The requestInfo. */
	public RequestData requestInfo;

	/** The httpClient. */
	public DefaultHttpClient httpClient;
	
	/** The httpRequest. */
	public HttpUriRequest httpRequest;

	/** The aborted. */
	public boolean aborted;

	/** The timedOut. */
	public boolean timedOut;
	
	/** The connectionReset. */
	public boolean connectionReset;
	
	/** The sslError. */
	public boolean sslError;
	
	/** The errorMessage. */
	public String errorMessage;
	
	/** The contentType. */
	public String contentType;
	
	/** The requestHeaders. */
	public Map<String,String> requestHeaders;
	
	/** The UserAgent. */
	public String userAgent;
	
	/** The sslHelper. */
	public SslHelper sslHelper;
	
	/** The SSL certificates. */
	public String[] sslCertificates;
	
	/** The content encoding. */
	public String contentEncoding;
	
	/** The logCookies. */
	public boolean logCookies;
	
	/** The logUrl. */
	public boolean logUrl;
	
	/** The log post data. */
	public boolean logPostData;
	
	/** The logResponseData. */
	public boolean logResponseData;
	
	/** The followHtmlRedirect. */
	public boolean followHtmlRedirect;
	
	/** The redirectUrl. */
	public String redirectUrl;
	
	/** The stackTraceEnabled. */
	public boolean stackTraceEnabled;
	
	/** The sslListener. */
	public HandshakeCompletedListener sslListener;
	
	/** The callback. */
	public HttpInterfaceCallback callback;

	static {
		TAG = "OM.OMHttpClient";
		THREAD_NAME = "OM.OMHttpClient";
		contentTypeHeader = "Content-Type";
		defaultContentType = "application/x-www-form-urlencoded";
		// Indexed by RequestData's request method: 0 is GET, 1 is POST, 2 is HEAD and 3 is PUT;
		// executeRequest compares against these entries by position.
		HTTP_METHODS = (new String[] {
			"GET", "POST", "HEAD", "PUT"
		});
		acceptEncodingHeader = "Accept-Encoding";
		contentEncodingHeader = "Content-Encoding";
	}

	/**
	 * Send http request.
	 *
	 * @param url the url
	 * @param method the method
	 * @param postbody the postbody
	 * @param httpListener the http listener
	 */
	public void sendHttpRequest(String url, int method, String postbody, HttpResponseHandler httpListener) {
		// A null listener leaves any handler set earlier in place.
		if (httpListener != null) {
			handler = httpListener;
		}
		// The int overload always starts a background thread, so this variant is asynchronous.
		sendHttpRequest(url, method, postbody, 0);
	}

	/**
	 * Send request.
	 *
	 * @param activityUrl the activity url
	 * @param method the method
	 * @param postbody the postbody
	 * @param bsync the bsync
	 * @param timeout the timeout
	 * @return true, if successful
	 */
	public boolean sendHttpRequest(String activityUrl, int method, String postbody, boolean bsync, int timeout) {
		// The timeout is given in seconds and stored in milliseconds, e.g. 30 becomes 30000 for
		// the connect timeout; the read timeout is not changed here.
		connectTimeout = timeout * 1000;
		requestInfo = new RequestData(1, activityUrl, method, postbody, 0, bsync);
		// In sync mode executeRequest runs on the caller's thread and the finally block skips
		// callback and handler, so the caller must read the status and body itself. The return
		// value is always true, whatever happens.
		if (bsync) {
			executeRequest();
		} else {
			startThread();
		}

		return true;
	}

	/**
	 * Instantiates a new oM http client.
	 *
	 * @param callback the callback
	 * @param agent the agent
	 */
	public OMHttpClient(HttpInterfaceCallback callback, String agent) {
		requestInfo = null;
		httpClient = null;
		aborted = false;
		timedOut = false;
		connectionReset = false;
		sslError = false;
		contentType = defaultContentType;
		requestHeaders = new HashMap<String,String>();
		contentEncoding = null;
		logCookies = false;
		logUrl = true;
		logPostData = false;
		logResponseData = true;
		followHtmlRedirect = false;
		stackTraceEnabled = true;
		sslListener = new SslHandshakeLogger(this);
		this.callback = callback;
		userAgent = agent;
		// Every field initClient reads (userAgent, sslCertificates, sslListener) must be assigned
		// before this call, because initClient builds the client from them.
		sslCertificates = null;
		initClient();
	}

	/**
	 * Instantiates a new oM http client.
	 *
	 * @param callback the callback
	 * @param agent the agent
	 * @param sync the sync
	 */
	public OMHttpClient(HttpInterfaceCallback callback, String agent,
			boolean sync) {
		this.requestInfo = null;
		this.httpClient = null;
		this.aborted = false;
		this.timedOut = false;
		this.connectionReset = false;
		this.sslError = false;
		this.contentType = defaultContentType;
		this.requestHeaders = new HashMap<String,String>();
		this.contentEncoding = null;
		this.logCookies = false;
		this.logUrl = true;
		this.logPostData = false;
		this.logResponseData = true;
		this.followHtmlRedirect = false;
		this.stackTraceEnabled = true;
		this.sslListener = new SslHandshakeLogger(this);
		this.callback = callback;
		userAgent = agent;
		this.sslCertificates = null;
		initClient();
	}

	/**
	 * Instantiates a new oM http client.
	 *
	 * @param callback the callback
	 * @param agent the agent
	 * @param certificates the certificates
	 */
	public OMHttpClient(HttpInterfaceCallback callback, String agent,
			String[] certificates) {
		this.requestInfo = null;
		this.httpClient = null;
		this.aborted = false;
		this.timedOut = false;
		this.connectionReset = false;
		this.sslError = false;
		this.contentType = defaultContentType;
		this.requestHeaders = new HashMap<String,String>();
		this.contentEncoding = null;
		this.logCookies = false;
		this.logUrl = true;
		this.logPostData = false;
		this.logResponseData = true;
		this.followHtmlRedirect = false;
		this.stackTraceEnabled = true;
		this.sslListener = new SslHandshakeLogger(this);
		this.callback = callback;
		userAgent = agent;
		// The certificates are handed to SslHelper when initClient configures the client; the
		// other constructors pass null.
		sslCertificates = certificates;
		initClient();
	}

	/**
	 * Inits the client.
	 */
	public final void initClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Stale checking is off and reuse is disabled below, so each request opens a fresh
		// connection instead of testing a pooled one.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// With expect-continue off, a POST or PUT body is sent at once rather than after waiting
		// for a 100 Continue reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);
		httpClient = new DefaultHttpClient(params);
		httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
		sslHelper = new SslHelper();
		sslHelper.allowAllHostname();
		sslHelper.httpClientAllowAllSSL(httpClient, sslCertificates, sslListener);
		// The retry handler receives this instance, so it is tied to this client's request state.
		RequestRetryHandler retryHandler = new RequestRetryHandler(this);
		httpClient.setHttpRequestRetryHandler(retryHandler);
	}

	/**
	 * Log exception.
	 *
	 * @param e the e
	 */
	public final void logException(Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append("SendRequest: ").append(e.getMessage());
		// With stack traces enabled, the trace goes into the error entry; otherwise the error
		// entry holds only the message and the trace is written at verbose level.
		if(stackTraceEnabled){
			sb.append("\n")
			.append(Logger2.getStackTraceString(e));
		}
		
		Logger2.error(TAG, sb.toString());
		if(!stackTraceEnabled){
			Logger2.verbose(TAG, Logger2.getStackTraceString(e));
		}
	}

	/**
	 * Checks if is gzip response.
	 *
	 * @return true, if is gzip response
	 */
	public final boolean isGzipResponse() {
		// Reads the inherited headers array, which executeRequest fills from the response, so the
		// answer only refers to the response of the current request.
		String encoding = getResponseHeader(contentEncodingHeader);
		return (encoding != null && encoding.equalsIgnoreCase("gzip"));
	}
	
	/**
	 * Log cookies.
	 */
	public final void logCookies(){
		DefaultHttpClient client = this.httpClient;
		CookieStore cookieStore = client.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		if(cookies!=null){
			for(int i=0;i<cookies.size();i++){
				Cookie cookie = cookies.get(i);
				Logger2.info(TAG, "cookie: " + cookie.toString());
			}
		}
		
	}

	/**
	 * Send request.
	 */
	public final void executeRequest() {
		Logger2.info(
			TAG,
			String.format(
				"sendRequest started after %d ms", new Object[] {
					Long.valueOf(System.currentTimeMillis() - requestInfo.getTS())
				}
			)
		);
		// The flags are reset here, but timedOut is cleared only in the finally block. statusCode
		// starts at -1 so that a failure before any response is read still reports -1.
		boolean exception = false;
		aborted = false;
		sslError = false;
		connectionReset = false;
		statusCode = -1;
		String postbody = null;
		// getRequestMethod must be 0 to 3; any other value throws here, before the try block, so
		// neither the finally block nor the callbacks run.
		String method = HTTP_METHODS[requestInfo.getRequestMethod()];
		URI uri = null;
		errorMessage = "";
		redirectUrl = "";
		File file = null;
		String activityUrl = null;

		try {
			try {
				activityUrl = requestInfo.getRequestUrl().trim();
				if (logUrl) {
					Logger2.info(TAG, "requestUrl:" + activityUrl);
				}
				uri = new URI(activityUrl);
			} catch (URISyntaxException e) {
				Logger2.info(TAG, "requestUrl:" + e.getMessage());
				uri = null;
				// retry once with the encoded url
				UrlEncoder encoder = new UrlEncoder();
				activityUrl = encoder.encodeUrl(activityUrl);
				Logger2.info(TAG, "encoded requestUrl:" + activityUrl);
				uri = new URI(activityUrl);
			}

			if (HTTP_METHODS[1].equals(method)) {
				httpRequest = new HttpPost(uri);
				((HttpPost) httpRequest).setHeader(contentTypeHeader, contentType);
				// Copying the extra headers also removes them from requestHeaders, so headers
				// added by a caller apply only to the next request and must be added again for
				// later ones.
				Map<String,String> reqHeaders = requestHeaders;
				String key;
				String value;
				Iterator<Map.Entry<String,String>> iterator = reqHeaders.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String,String> entry = iterator.next();
					key = entry.getKey();
					value = entry.getValue();
					((HttpPost) httpRequest).setHeader(key, value);
					iterator.remove();
				}
				postbody = requestInfo.getPostData();
				if (postbody != null) {
					// The body is encoded with the platform default charset through getBytes, not
					// with the UTF-8 content charset set in initClient.
					HttpEntity entity = new ByteArrayEntity(postbody.getBytes());
					((HttpPost) httpRequest).setEntity(entity);
					if (logPostData) {
						Logger2.debug(TAG, "POST data: " + postbody);
					}
				}
			
			} else if (HTTP_METHODS[3].equals(method)) {
				httpRequest = new HttpPut(uri);
				((HttpPut) httpRequest).setHeader(contentTypeHeader, contentType);
				Map<String,String> reqHeaders = requestHeaders;
				String key;
				String value;
				Iterator<Map.Entry<String,String>> iterator = reqHeaders.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String,String> entry = iterator.next();
					key = entry.getKey();
					value = entry.getValue();
					((HttpPut) httpRequest).setHeader(key, value);
					iterator.remove();
				}
				file = requestInfo.getFile();
				// A readable file takes precedence over post data. The file is streamed with
				// contentType as its type; if the file is missing or is a directory, the string
				// body is used instead.
				if (file != null && file.isFile()) {
					HttpEntity entity = new FileEntity(file, contentType);
					((HttpPut) httpRequest).setEntity(entity);
					if (logPostData) {
						Logger2.debug(TAG, "File uploading using PUT. filename is " + file.getAbsolutePath());
					}
				} else {
					postbody = requestInfo.getPostData();
					if (postbody != null) {
						HttpEntity entity = new ByteArrayEntity(postbody.getBytes());
						((HttpPut) httpRequest).setEntity(entity);
						if (logPostData) {
							Logger2.debug(TAG, "PUT data: " + postbody);
						}
					}
				}
			} else {
				// Every method other than POST and PUT is sent as a GET. Only this branch asks for
				// gzip, and only when contentEncoding is exactly "gzip".
				httpRequest = new HttpGet(uri);
				httpRequest.setHeader(contentTypeHeader, contentType);
				Map<String,String> reqHeaders = requestHeaders;
				String key;
				String value;
				Iterator<Map.Entry<String,String>> iterator = reqHeaders.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String,String> entry = iterator.next();
					key = entry.getKey();
					value = entry.getValue();
					httpRequest.setHeader(key, value);
					iterator.remove();
				}
				if (contentEncoding != null && contentEncoding.equals("gzip")) {
					httpRequest.setHeader(acceptEncodingHeader, contentEncoding);
				}
			}
			// The target host comes from the URI; a URI without a port gives -1, which lets the
			// client use the default port for the scheme.
			HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			if (logUrl) {
				StringBuilder sb = new StringBuilder();
				sb.append("sendRequest user-agent:");
				sb.append(httpClient.getParams().getParameter("http.useragent")).append(" ");
				sb.append(httpRequest.getMethod()).append(" ");
						sb.append(uri);
				Logger2.info(TAG, sb.toString());
			}
			if (logCookies) {
				logCookies();
			}
			// redirecting, connectTimeout and readTimeout are inherited fields, and they are
			// applied to this request's own parameters rather than to the shared client.
			HttpClientParams.setRedirecting(httpRequest.getParams(), redirecting);
			HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), connectTimeout);
			HttpConnectionParams.setSoTimeout(httpRequest.getParams(), readTimeout);

			HttpResponse response;
			if (followHtmlRedirect) {
				Logger2.info(TAG, "FollowHtmlRedirect is", Boolean.valueOf(followHtmlRedirect));
				HttpContext localContext;
				String currentHostUri;
				localContext = new BasicHttpContext();
				response = httpClient.execute(targetHost, httpRequest, localContext);
				HttpHost currentHost = (HttpHost) localContext.getAttribute("http.target_host");

				currentHostUri = currentHost.toURI();
				if (!StringUtils.isNullOrEmpty(currentHostUri)) {
					redirectUrl = currentHostUri;
				}
			} else {
				response = httpClient.execute(targetHost, httpRequest);

			}
			if (response != null) {
				headers = response.getAllHeaders();
				statusCode = response.getStatusLine().getStatusCode();
			} else {
				Logger2.error("Response is null");
			}
			String body = null;
			// For a 404 the body is never read, so responseBody keeps whatever it held before.
			if (statusCode != 404) {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					body = null;
				} else if (isGzipResponse()) {
					InputStream inputStream = entity.getContent();
					GZIPInputStream gZIPInputStream = new GZIPInputStream(
							inputStream);
					body = RecordUtils.readStreamToString(gZIPInputStream);
				} else {
					body = EntityUtils.toString(entity, "UTF-8");
				}
				responseBody = body;
				if (entity != null) {
					// Consuming the entity releases the connection after a gzip read, which does
					// not fully drain it.
					entity.consumeContent();
				}
			}
		} catch (URISyntaxException e) {
			errorMessage = e.getMessage();
			exception = true;
			Logger2.error(TAG, "URISyntaxException in SendRequest: " + e.getMessage());
		} catch (ClientProtocolException e) {
			exception = true;
			errorMessage = e.getMessage();
			Logger2.error(TAG, "ClientProtocolException in SendRequest: " + e.getMessage());
			if (e.getCause() != null) {
				Logger2.error(TAG, "ClientProtocolException in SendRequest: " + e.getCause().getMessage());
			}
			if (!HTTP_METHODS[0].equals(method)) {
				Logger2.error(TAG, "Yet, No alternate API for HTTP post available");
			} else {
				Logger2.info(TAG, "Trying alternate connection using URLConnection");
				HttpResponse2 httpResponse = fallbackRequest(activityUrl);
				if (httpResponse != null) {
					Logger2.info(TAG, "Received response using URLConnection");
					exception = false;
					this.responseBody = httpResponse.getResponseBody();
					this.statusCode = httpResponse.getResponseCode();
					this.headers = httpResponse.getApacheHeaders();
				} else {
					Logger2.info(TAG, "Tried alternate connection using URLConnection, received null response");
				}
			}
		} catch (SSLException e) {
			sslError = true;
			exception = true;
			logException(e);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			// Errors are classified by their message text. For example, "Read timed out" sets
			// timedOut, and "Connection reset by peer" sets connectionReset.
			if (e.getMessage() != null && e.getMessage().contains("timed out")) {
				timedOut = true;
			}
			if (e.getMessage() != null
					&& (e.getMessage().contains("The connection was reset")
							|| e.getMessage().contains("Connection reset by peer") 
							|| e.getMessage().toLowerCase().contains("connection reset"))) {
				connectionReset = true;
			}
			exception = true;
			logException(e);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			exception = true;
			logException(e);
		} finally {
			// Status codes are settled in this order: -2 if aborted, then -3 for a timeout, then
			// -4 for an SSL error, then -1 for other failures. After a connection reset,
			// statusCode is left unchanged, which is -1 unless a response had already set it.
			if (aborted) {
				aborted = false;
				statusCode = -2;
				Logger2.error(TAG, "Http request aborted ");
			} else if (exception) {
				Logger2.error(TAG, "Encountered exception");
				if (timedOut) {
					timedOut = false;

					statusCode = -3;
				} else if (sslError) {
					statusCode = -4;
				} else if (!connectionReset) {
					statusCode = -1;
				}
			}
			// Aborted and synchronous requests produce no notifications. Otherwise callback runs
			// first and then the inherited handler, both on the request thread.
			if (statusCode != -2 && !requestInfo.getSync()) {
				if (callback != null) {
					final RequestData finalRequestData = requestInfo;
					callback.httpInterfaceCallback(finalRequestData);
				}
				if (handler != null) {
					onResponsehandler(requestInfo);
				}
			}
		}

		// Elapsed time is measured from requestInfo's timestamp, so it includes any time spent
		// waiting for the thread to start.
		String endMessage = String.format("sendRequest end after %d ms", Long.valueOf(System.currentTimeMillis() - requestInfo.getTS()));
		if (logUrl) {
			endMessage = endMessage + " url=" + uri;
		}
		Logger2.info(TAG, endMessage);
	}

	/**
	 * Retries the request as a GET through the URLConnection based client.
	 *
	 * @param url the url
	 * @return the http response2, or null on failure
	 */
	public final HttpResponse2 fallbackRequest(String url) {
		HttpResponse2 httpResponse = null;
		try {
			HttpClient2 httpClient2 = new HttpClient2();
			// Copies the headers already set on httpRequest, including Content-Type and any extra
			// headers. They are added after a user-agent entry taken from AppConstants.appName.
			Header[] headers = httpRequest.getAllHeaders();

			HeaderMap headerMap = new HeaderMap();
			headerMap.addHeader("user-agent", AppConstants.appName);
			if (headers != null) {
				for (Header h : headers) {
					headerMap.addHeader(h.getName(), h.getValue());
				}

			}
			// Unlike the Apache path, this client follows redirects, and the request is always a
			// GET with no body.
			httpClient2.config.followRedirects = true;
			HttpClient2.Method method = HttpClient2.Method.GET;

			ConnectionOptions options = new ConnectionOptions();
			httpClient2.nextRequestId();
			HttpClient2.RequestTask requestExecutor = httpClient2
					.new RequestTask(method, url,
							headerMap, options, null);

			httpResponse = requestExecutor.execute();
		} catch (Exception e) {
			Logger2.error(TAG, e.getMessage());
			if (e.getCause() != null) {
				Logger2.error(TAG, e.getCause());
			}
		}
		return httpResponse;
	}

	/**
	 * Start thread.
	 */
	public final void startThread() {
		NamedThread activityThread = new NamedThread((Runnable) this, THREAD_NAME);
		activityThread.start();
	}

	/**
	 * Gets the response data.
	 *
	 * @return the response data
	 */
	public String getResponseData() {
		if (logResponseData) {
			Logger2.info(TAG, new StringBuilder().append("got Http Response Data: ").append(responseBody).toString());
		}
		return responseBody;
	}

	/**
	 * Gets the response header.
	 *
	 * @param headerName the header name
	 * @return the response header
	 */
	public String getResponseHeader(String headerName) {
		String value = null;
		if (headers != null) {
			int i = 0;
			while (i < headers.length) {
				Header header = headers[i];
				// The comparison ignores case and the loop does not stop at a match, so when a
				// header repeats, the last value wins. The result is null when there are no
				// headers or no match.
				if (header.getName().compareToIgnoreCase(headerName) == 0) {
					value = header.getValue();
				}
				i++;
			}
			Logger2.info(TAG, new StringBuilder().append("got Header name:").append(headerName).append("value:").append(value).append(" end").toString());

		}
		return value;
	}

	/**
	 * Gets the status code.
	 *
	 * @return the status code
	 */
	public int getStatusCode() {
		Logger2.info(TAG, new StringBuilder().append("got Http Response Code: ").append(statusCode).toString());
		return statusCode;
	}

	/**
	 * Sets the stack trace enabled.
	 *
	 * @param stackTraceEnabled the new stack trace enabled
	 */
	public void printStackTrace(boolean stackTraceEnabled) {
		this.stackTraceEnabled = stackTraceEnabled;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Runs on the NamedThread created by startThread, so all result fields are written from
		// that thread.
		executeRequest();
	}

	/**
	 * Sends the request asynchronously on a new thread.
	 *
	 * @param url the url
	 * @param method the method
	 * @param requestBody the request body
	 * @param type the type
	 */
	public void sendHttpRequest(String url, int method, String requestBody, int type) {
		Logger2.info(TAG, "HttpInterface::sendHttpInterface starting the thread...");
		String requestUrl = url;
		// The request is always asynchronous; type is stored in RequestData and otherwise unused
		// here.
		requestInfo = new RequestData(1, requestUrl, method, requestBody, type, false);
		startThread();
	}

	/**
	 * Sets the log url.
	 *
	 * @param enabled the new log url
	 */
	public void setLogUrl(boolean enabled) {
		// Turns URL logging on or off; it also controls the user-agent line and the URL added to
		// the end message in executeRequest.
		logUrl = enabled;
	}
}
