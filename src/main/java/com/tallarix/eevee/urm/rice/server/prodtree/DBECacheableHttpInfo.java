package com.tallarix.eevee.urm.rice.server.prodtree;

import com.tallarix.common.connection.util.cache.CacheableHttpInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * a {@link DBECacheableHttpInfo} instance will modify the generated
 * {@link HttpURLConnection} by adding the session cookie held by the shared
 * {@link RPMService} instance.
 * 
 *
 */
public class DBECacheableHttpInfo extends CacheableHttpInfo {
	/**
	 * constructor
	 * 
	 * @param factory
	 *            the {@link ICacheableInfoFactory} that created this
	 *            instance
	 * @param url
	 *            the {@link URL} to provide a data source for.
	 */
	public DBECacheableHttpInfo(ICacheableInfoFactory factory, URL url) {
		super(factory, url);
	}

	@Override
	protected void addRequestHeaders(HttpURLConnection conn) {
		URL url = conn.getURL();
		// The session lookup is keyed by protocol and authority only, so every path on one server
		// shares the same cookie.
		String baseUrl = generateUrl(url);

		// get the rpm service instance and use it to look up the session ID
		// cookie to add to the request
		RPMService service = RPMService.getWebService();
		String sessionId = service == null ? null : service.getSessionIdByBaseUrl(baseUrl);
		// A missing service, or a null or empty session ID, sends the request with no Cookie header.
		if (sessionId != null && !sessionId.isEmpty()) {
			// add the session ID as a cookie to the HTTP request.
			conn.setRequestProperty("Cookie", sessionId);
		}
	}

	private String generateUrl(URL url) {
		StringBuilder sb = new StringBuilder();
		sb.append(url.getProtocol());
		sb.append("://");
		sb.append(url.getAuthority());

		return sb.toString();
	}
}
