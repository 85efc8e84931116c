/*
 * Base for wrappers around an Apache HttpClient request. A subclass creates httpRequest, calls
 * parseRequestUrl to get the path and set targetHost and the context, then calls
 * addHeadersToRequest to copy a packed header string onto the request. Header entries are joined
 * by HDR_SEPERATOR, and a Content-type entry plus any bare charset entries become the returned
 * ContentType instead of request headers. The static helpers detect a form-urlencoded body and
 * percent-encode it.
 */
package com.torrazo.xpa.utils.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;

// wrapper class for apache-http request
public abstract class HttpRequestBase 
{
	static String HDR_SEPERATOR = "#MG_HDR_SEP#";

	/**
	 * Set by subclasses; abort and addHeadersToRequest dereference it, so it must be assigned
	 * before either runs.
	 */
	protected org.apache.http.client.methods.HttpRequestBase httpRequest = null;
	protected HttpClientContext httpClientContext = null;
	protected HttpHost targetHost;
	private long httpTimeoutMS = 120000L; // the default is 2 minutes
	
	protected void abort() {
		httpRequest.abort();
	}
	
	org.apache.http.client.methods.HttpRequestBase getApacheHttpRequest() {
		return httpRequest;
	}
	
	HttpClientContext getHttpClientContext() {
		return httpClientContext;
	}
	
	HttpHost getTargetHost() {
		return targetHost;
	}
	
	protected String parseRequestUrl(String requestUrlString) throws MalformedURLException {
		String urlPath = requestUrlString;
		URL requestUrl;
		
		try {
			requestUrl = new URL(requestUrlString.trim());
			urlPath = requestUrl.getFile();
			targetHost = new HttpHost(requestUrl.getHost(), requestUrl.getPort(),  requestUrl.getProtocol());
			String credential = requestUrl.getUserInfo();
			// A fresh context is made on every call, so credentials from an earlier URL do not
			// carry over.
			httpClientContext = HttpClientContext.create();
			if (credential != null) {
				String user = credential.split(":")[0];
				// The password is everything after the first colon: "u:p:q" gives user u and
				// password "p:q", and "u" alone gives an empty password.
				String password = credential.indexOf(':') < 0 ? "" : credential.substring(credential.indexOf(':') + 1);
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(
						new AuthScope(requestUrl.getHost(), requestUrl.getPort()),
						new UsernamePasswordCredentials(user, password));
				AuthCache authCache = new BasicAuthCache();
				// Registers digest as the cached scheme for the target host, next to credentials
				// scoped to that host and port.
				authCache.put(targetHost, new DigestScheme());

				// Add AuthCache to the execution context
		        httpClientContext.setAuthCache(authCache);
		        httpClientContext.setCredentialsProvider(credentialsProvider);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}
		
		return urlPath;
	}
	
	/**
	 * 
	 * @param requestHeaders
	 * @return true - only if specifically set by request headers, otherwise - false
	 */
	protected static boolean isUrlEncodedHeader(String requestHeaders)
	{
	    boolean isUrlEncodedHeader = false;
	    
	    if (!requestHeaders.isEmpty())
	    {
	    	// Entries here are split on ';', and the value only needs to contain the form type, so
	    	// "Content-type: application/x-www-form-urlencoded; charset=utf-8" returns true.
	    	for (String header : requestHeaders.split(";")) {
	    		String[] nameAndValue = header.split(":", 2);
	    		if (nameAndValue[0].equalsIgnoreCase("Content-type") && nameAndValue[1].toLowerCase().contains("application/x-www-form-urlencoded")) {
	    			isUrlEncodedHeader = true;
	    			break;
	    		}
	    	}
	    }
	    
	    return isUrlEncodedHeader;
	}
	
	protected static String EncodeBody(String bodyString, String encoding) throws UnsupportedEncodingException
	{
		String skipChars = "/&=:?%-_.!~*'()";
	    String body = bodyString;
	    for (int j = 0; j < body.length(); j++)
	    {
	        char characterToBeEncoded = body.charAt(j);
	        // Inserted escapes are made of '%' and hex digits, which are kept, so the loop passes
	        // over them without re-encoding as the string grows. Non-ASCII letters and digits also
	        // pass through unchanged.
	        if (!Character.isLetterOrDigit(characterToBeEncoded) && !skipChars.contains(Character.toString(characterToBeEncoded)))
	        {
	            StringBuilder stringbuilder = new StringBuilder(body);
	            if (characterToBeEncoded == ' ')
	                body = stringbuilder.replace(j, j + 1, "%20").toString();
	            else
	            {
	                // Each byte of the character in the given encoding becomes %xx in lowercase
	                // hex, so "a b+c" becomes "a%20b%2bc".
	                String hexString = Hex.encodeHexString(Character.toString(characterToBeEncoded).getBytes(encoding)).replaceAll("(..)", "%$1");
	                body = stringbuilder.replace(j, j + 1, hexString).toString();
	            }
	        }
	    }
	    return body;
	}
	
	protected static String getEncodedBody(String requestHeaders, String requestBody, String encoding) throws UnsupportedEncodingException
	{
		return isUrlEncodedHeader(requestHeaders) ? EncodeBody(requestBody, encoding) : requestBody;
	}

	/**
	 * 
	 * @param requestHeaders
	 * @return not null if Content-Type header exists
	 */
	protected ContentType addHeadersToRequest(String[] requestHeaders) {
		StringBuilder contentTypeString = null;
		
		if (requestHeaders != null) {
			for (String header : requestHeaders) {
				String[] nameAndValue = header.split(":", 2);
				if (nameAndValue[0].equalsIgnoreCase("Content-type")) {
					assert(contentTypeString == null);
					contentTypeString = new StringBuilder(nameAndValue[1]);
				}
				else if (nameAndValue[0].equalsIgnoreCase("Content-Length")){
					// Content-Length is from the request body and should not be set directly as RequestGetHeader
					// otherwise it might be not correct -- if not set correctly the apache request is not started at all.
					continue;
				}
				else if (nameAndValue.length == 1){
					// A colonless entry containing charset is appended as a parameter of the
					// Content-type. For example, ["Content-Type:text/plain", "charset=utf-8"]
					// gives text/plain;charset=utf-8, and the assert expects the Content-type
					// entry to come first.
					if (nameAndValue[0].toLowerCase().contains("charset")){
						assert(contentTypeString != null);
						contentTypeString.append(';').append(nameAndValue[0]);
					}
					else {
						httpRequest.addHeader(nameAndValue[0].trim(), "");
					}
				} else {
					httpRequest.addHeader(nameAndValue[0].trim(), nameAndValue[1]);
				}
			}
		}
		return (contentTypeString == null) ? null : ContentType.parse(contentTypeString.toString());
	}
	
	protected ContentType addHeadersToRequest(String requestHeaders) {
		// Null or empty input adds no headers and returns null. split treats the separator as a
		// regex, and this one matches literally.
		String[] requestHeadersArray = (requestHeaders != null && !requestHeaders.isEmpty()) ? requestHeaders.split(HDR_SEPERATOR): null;
		return addHeadersToRequest(requestHeadersArray);
	}
	
	protected void setHttpTimeoutInSeconds(long httpTimeoutSec) {
		assert(httpTimeoutSec > 0);
		// Converts to milliseconds, so 30 seconds gives 30000.
		httpTimeoutMS = httpTimeoutSec * 1000;
	}
	
	public long getHttpTimeoutInMS() {
		return httpTimeoutMS;
	}
}
