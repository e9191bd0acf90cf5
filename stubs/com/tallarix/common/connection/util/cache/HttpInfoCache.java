/*
 * Plain stand-in for the host application's HTTP information cache.
 */
package com.tallarix.common.connection.util.cache;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one CacheableHttpInfo per URL.
 */
public class HttpInfoCache implements ICacheableInfoFactory {
	private final Map<URL, ICacheableInfo> infos = new HashMap<>();

	@Override
	public synchronized ICacheableInfo getInfo(URL url) {
		return url == null ? null : infos.computeIfAbsent(url, u -> new CacheableHttpInfo(this, u));
	}
}
