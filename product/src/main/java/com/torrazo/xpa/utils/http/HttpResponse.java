package com.torrazo.xpa.utils.http;

// the result of HttpClient.execute: the body bytes and the status line with the headers as text
public class HttpResponse
{
	private byte[] responseBody = null;
	private String responseHeaders = null;

	public byte[] getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(byte[] responseBody) {
		this.responseBody = responseBody;
	}

	public String getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(String responseHeaders) {
		this.responseHeaders = responseHeaders;
	}
}
