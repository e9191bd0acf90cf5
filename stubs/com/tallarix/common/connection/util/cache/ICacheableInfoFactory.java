/*
 * Plain stand-in for the host application's cached HTTP information factory.
 */
package com.tallarix.common.connection.util.cache;

import java.net.URL;

/**
 * Makes the information object for a URL.
 */
public interface ICacheableInfoFactory {

	ICacheableInfo getInfo(URL url);
}
