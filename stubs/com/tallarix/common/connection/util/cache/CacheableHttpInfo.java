/*
 * Plain stand-in for the host application's cacheable HTTP information.
 */
package com.tallarix.common.connection.util.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a URL over HTTP; subclasses add request headers.
 */
public class CacheableHttpInfo implements ICacheableInfo {
	private final URL url;

	public CacheableHttpInfo(ICacheableInfoFactory factory, URL url) {
		this.url = url;
	}

	/** Adds headers to the request before it is sent. */
	protected void addRequestHeaders(HttpURLConnection conn) {
	}

	@Override
	public String getContent() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			addRequestHeaders(conn);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
