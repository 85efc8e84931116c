/*
 * Builds a HEAD request from a trimmed URL: the request is created first, then its timeout is set
 * and the header string is applied.
 */
package com.torrazo.xpa.utils.http;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpHead;

public class HttpRequestHead extends HttpRequestBase
{
	public HttpRequestHead(String http_request_url_, String http_headers_, int httpTimeoutSec) throws UnsupportedCharsetException, IOException {
		
		String request_url = parseRequestUrl(http_request_url_.trim());
		
		httpRequest = new HttpHead(request_url);

		setHttpTimeoutInSeconds(httpTimeoutSec);

		// The content type returned here is not used.
		addHeadersToRequest(http_headers_);
	}
}
