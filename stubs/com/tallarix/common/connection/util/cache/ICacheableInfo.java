/*
 * Plain stand-in for the host application's cached HTTP information.
 */
package com.tallarix.common.connection.util.cache;

import java.io.IOException;

/**
 * Information read from a URL.
 */
public interface ICacheableInfo {

	/** Reads the body at the URL; fails when the server does not answer 200. */
	String getContent() throws IOException;
}
