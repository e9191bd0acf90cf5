package com.tallarix.eevee.urm.rice.server.prodtree;

import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfo;

import java.net.URL;

/**
 * {@link DBEHttpInfoCache} is the HTTP header cache implementation used
 * by DBE related {@link CacheableHttpInfo} implementations.  this
 * implementation creates {@link DBECacheableHttpInfo} object instances
 * for each caching operation.
 * 
 *
 */
public class DBEHttpInfoCache extends HttpInfoCache {
	/* (non-Javadoc)
	 * @see com.tallarix.common.connection.util.cache.HttpInfoCache#getInfo(java.net.URL)
	 */
	@Override
	public synchronized ICacheableInfo getInfo(URL url) {
		// A null URL yields no info object.
		if (url == null) {
			return null;
		}

		// Every call builds a fresh DBECacheableHttpInfo; nothing is reused between calls.
		return new DBECacheableHttpInfo(this, url);
	}
}
