/*
 * Base for page extractors: a subclass implements process, turns raw page bytes into a DOM with
 * getDocument, then reads text, attributes and children through helpers that accept null nodes.
 */
package cn.velrovo.musicgo.html;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class XPathProcessor {

	public abstract void process(byte[] bytes);
	
	/**
	 * Decodes the bytes with getEncoding, re-encodes them as UTF-8 for NekoHTML with namespaces
	 * off, and returns null on any failure.
	 */
	protected Document getDocument(byte[] bytes) {
		Document doc = null;
		try {
			String html = new String(bytes, getEncoding());
			bytes = html.getBytes("utf-8");
			DOMParser parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), "utf-8"));
			parser.parse(new InputSource(reader));
			doc = parser.getDocument();
		} catch (Exception e) {
		}
		return doc;
	}
	
	/**
	 * Subclasses can override this to read pages in another charset; ZhangmenProcessor also
	 * decodes its raw bytes with it.
	 */
	protected String getEncoding() {
		return "gbk";
	}
	
	protected String getText(Node node) {
		return node == null ? "" : node.getTextContent();
	}
	
	protected String getAttribute(Node node, String key) {
		Node attr = node == null ? null : node.getAttributes().getNamedItem(key);
		return attr == null ? "" : attr.getTextContent();
	}
	
	/**
	 * Checks direct children only, case-insensitively, returning the first match, or null when
	 * none matches or parent is null.
	 */
	protected Node firstChildByName(Node parent, String name) {
		Node ret = null;
		Node child = parent == null ? null : parent.getFirstChild();
		while (child != null && ret == null) {
			if (child.getNodeName().equalsIgnoreCase(name)) {
				ret = child;
			}
			child = child.getNextSibling();
		}
		return ret;
	}
	
}
