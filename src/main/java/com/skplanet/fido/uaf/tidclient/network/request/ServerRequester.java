/*
 * Holds the parts of one request (URL, method, body and header map) as plain settable fields; the
 * constructor starts with an empty, mutable header map.
 */
package com.skplanet.fido.uaf.tidclient.network.request;

import java.util.HashMap;

public class ServerRequester {

	private String url;
	private String methodType;
	private String body;
	private HashMap<String, String> header;

	public ServerRequester() {
		header = new HashMap<String, String>();

	}

	public void addQueryParameter(String key, String value) {
		;
	}

	public void addPathParameter(String key, String value) {
		// Replaces every occurrence of key in the URL, so key "{id}" with value "7" turns
		// "/users/{id}" into "/users/7". setUrl must be called first or url is null.
		url = url.replace(key, value);
	}

	public String getBody() {
		return body;
	}

	public HashMap<String, String> getHeader() {
		return header;
	}

	public String getMethodType() {
		return methodType;
	}

	public String getUrl() {
		return url;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Replaces the map object itself, so entries added earlier through getHeader are dropped.
	 */
	public void setHeader(HashMap<String, String> header) {
		this.header = header;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
