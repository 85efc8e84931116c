/*
 * Builds a GET request from a trimmed URL, a timeout and a header string, and repeats any content
 * type found in the headers as a Content-type header.
 */
package com.torrazo.xpa.utils.http;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;

public class HttpRequestGet extends HttpRequestBase
{
	public HttpRequestGet(String http_request_url_, String http_headers_, int httpTimeoutSec) throws UnsupportedCharsetException, IOException {
		
		String request_url = parseRequestUrl(http_request_url_.trim());
		
		httpRequest = new HttpGet(request_url);

		setHttpTimeoutInSeconds(httpTimeoutSec);

		ContentType contentType = addHeadersToRequest(http_headers_);
		
		// This is null when the headers give no content type, and then no header is added.
		if (contentType != null)
		{
			httpRequest.addHeader("Content-type",contentType.getMimeType());
		}
		
	}
}
