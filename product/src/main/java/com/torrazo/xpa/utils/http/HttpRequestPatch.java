/*
 * Builds a PATCH request whose body is a byte array labelled with the content type returned by
 * header parsing. A string body is first passed through getEncodedBody with the headers and UTF-8,
 * then turned into bytes and handed to the byte-array constructor.
 */
package com.torrazo.xpa.utils.http;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

public class HttpRequestPatch extends HttpRequestBase
{
	public HttpRequestPatch(String http_request_url_, byte[] http_bytes_post_data_, String http_headers_, int httpTimeoutSec) throws UnsupportedCharsetException, IOException {
		String request_url = parseRequestUrl(http_request_url_.trim());
		
		httpRequest = new HttpPatch(request_url);

		setHttpTimeoutInSeconds(httpTimeoutSec);

		// If this is null, the entity is created without a content type.
		ContentType contentType = addHeadersToRequest(http_headers_);

		((HttpPatch)(httpRequest)).setEntity(new ByteArrayEntity(http_bytes_post_data_,contentType));
	}

	public HttpRequestPatch(String http_request_url_, String http_string_post_data_, String http_headers_, int httpTimeoutSec) throws UnsupportedCharsetException, IOException {
		// getBytes can throw UnsupportedEncodingException, which is an IOException and so is
		// covered by the throws clause.
		this(http_request_url_, getEncodedBody(http_headers_,http_string_post_data_,"UTF8").getBytes("UTF-8"), http_headers_, httpTimeoutSec);
	}
}
