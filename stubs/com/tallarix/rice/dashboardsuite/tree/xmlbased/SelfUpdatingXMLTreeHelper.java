/*
 * Plain stand-in for the host application's self-updating XML tree helper.
 */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads a node's configuration XML and, when it changed, hands the acceptor the settings of the
 * children it lists (each element's attributes); an unreadable configuration lists none.
 */
public class SelfUpdatingXMLTreeHelper {
	private final TreeParent parent;
	private final IAcceptsXMLChildren acceptor;
	private final ISelfUpdateListener updateListener;
	private final long interval;
	private final HttpInfoCache cache;
	private String lastContent;
	private Timer timer;

	public SelfUpdatingXMLTreeHelper(TreeParent parent, IAcceptsXMLChildren acceptor, ISelfUpdateListener updateListener, long interval, HttpInfoCache cache) {
		this.parent = parent;
		this.acceptor = acceptor;
		this.updateListener = updateListener;
		this.interval = interval;
		this.cache = cache;
	}

	/** Reads the configuration now and then at every interval, in the background. */
	public synchronized void start() {
		if (timer == null) {
			timer = new Timer("config-poll", true);
			timer.schedule(new TimerTask() {
				public void run() {
					update();
				}
			}, 0, interval);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Reads the configuration once and passes on a change. */
	public void update() {
		String content;
		try {
			URL url = acceptor.getConfigURL();
			content = url == null ? null : cache.getInfo(url).getContent();
		} catch (Exception e) {
			content = null;
		}
		synchronized (this) {
			if (Objects.equals(content, lastContent)) {
				return;
			}
			lastContent = content;
		}
		List<ConnectionSettings> children = new ArrayList<>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i) instanceof Element) {
					NamedNodeMap attributes = nodes.item(i).getAttributes();
					Map<String, String> settings = new HashMap<>();
					for (int a = 0; a < attributes.getLength(); a++) {
						settings.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
					}
					children.add(new ConnectionSettings(settings));
				}
			}
		} catch (Exception e) {
			children.clear();
		}
		acceptor.acceptXMLChildren(children);
		updateListener.treeUpdated(parent);
	}
}
