/*
 * Working replacement for the DBE core bundle's RPM web service client and the RPM server behind
 * it: requests are carried out on one in-memory RPMStore, and the server's configuration XML is
 * served over HTTP on 127.0.0.1.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The one RPM web service. Each connected server node has a base URL and a session id.
 */
public class RPMService {
	private static final RPMService INSTANCE = new RPMService();

	private final Map<String, String[]> servers = new ConcurrentHashMap<>();
	private volatile String connectedNode;
	private volatile RPMStore store = new RPMStore();
	private HttpServer httpServer;

	public static RPMService getWebService() {
		return INSTANCE;
	}

	/** True while a server node is connected. */
	public static boolean isServiceReady() {
		return !INSTANCE.servers.isEmpty();
	}

	public RPMStore getStore() {
		return store;
	}

	public void setStore(RPMStore store) {
		this.store = store;
	}

	public <T> IWebServiceResponse<T> executeRequest(RPMRequest<T> request) {
		return executeRequest(request, null);
	}

	/** Carries the request out; a failure's message is also kept by the monitor. */
	public <T> IWebServiceResponse<T> executeRequest(RPMRequest<T> request, IProgressMonitor monitor) {
		RPMStore current = store;
		try {
			synchronized (current) {
				return new Response<>(true, request.execute(current), "");
			}
		} catch (IllegalArgumentException e) {
			if (monitor instanceof RequestProgressMonitor) {
				((RequestProgressMonitor) monitor).setResponseMessage(e.getMessage());
			}
			return new Response<>(false, null, e.getMessage());
		}
	}

	public void connectServer(String nodeId, String baseUrl) {
		servers.put(nodeId, new String[] {baseUrl, null});
		connectedNode = nodeId;
	}

	public void disconnectServer(String nodeId) {
		servers.remove(nodeId);
		if (nodeId.equals(connectedNode)) {
			connectedNode = servers.keySet().stream().findFirst().orElse(null);
		}
	}

	public void setSessionId(String nodeId, String sessionId) {
		String[] server = servers.get(nodeId);
		if (server != null) {
			server[1] = sessionId;
		}
	}

	/** The node's session id, or null when the node is not connected. */
	public String getSessionId(String nodeId) {
		String[] server = servers.get(nodeId);
		return server == null ? null : server[1];
	}

	public void setBaseUrl(String nodeId, String url) {
		String[] server = servers.get(nodeId);
		if (server != null) {
			server[0] = url;
		}
	}

	/** Moves a connected node to another server address, keeping its session. */
	public void updateBaseUrlForServer(String nodeId, String url) {
		setBaseUrl(nodeId, url);
	}

	/** The base URL of the connected server, or null. */
	public String getBaseUrl() {
		String node = connectedNode;
		String[] server = node == null ? null : servers.get(node);
		return server == null ? null : server[0];
	}

	/** The session of the server whose base URL has the given protocol and authority, or null. */
	public String getSessionIdByBaseUrl(String protocolAndAuthority) {
		for (String[] server : servers.values()) {
			try {
				URL url = new URL(server[0]);
				if ((url.getProtocol() + "://" + url.getAuthority()).equalsIgnoreCase(protocolAndAuthority)) {
					return server[1];
				}
			} catch (IOException | RuntimeException e) {
				// not a URL: no match
			}
		}
		return null;
	}

	/**
	 * Serves the configuration XML on 127.0.0.1 (port 0 picks a free one) to requests whose
	 * Cookie header carries a session the store issued; returns the port.
	 */
	public synchronized int startHttpServer(int port) throws IOException {
		stopHttpServer();
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext("/", exchange -> {
			RPMStore current = store;
			byte[] body;
			int status;
			synchronized (current) {
				if (current.acceptsSession(exchange.getRequestHeaders().getFirst("Cookie"))) {
					StringBuilder xml = new StringBuilder("<server>");
					current.dataSources().forEach((id, name) -> xml.append("<child type=\"urm\" source-id=\"")
							.append(id).append("\" name=\"").append(name).append("\"/>"));
					body = xml.append("</server>").toString().getBytes(StandardCharsets.UTF_8);
					status = 200;
				} else {
					body = "Session required".getBytes(StandardCharsets.UTF_8);
					status = 401;
				}
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		httpServer.start();
		return httpServer.getAddress().getPort();
	}

	public synchronized void stopHttpServer() {
		if (httpServer != null) {
			httpServer.stop(0);
			httpServer = null;
		}
	}

	private static final class Response<T> implements IWebServiceResponse<T> {
		private final boolean success;
		private final T payload;
		private final String messages;

		Response(boolean success, T payload, String messages) {
			this.success = success;
			this.payload = payload;
			this.messages = messages;
		}

		public boolean success() {
			return success;
		}

		public T getPayLoad() {
			return payload;
		}

		public String getAllMessages() {
			return messages;
		}
	}
}
