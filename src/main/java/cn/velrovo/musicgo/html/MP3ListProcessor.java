/*
 * Extracts songs from a song-list page: each table row whose second cell holds a link becomes a
 * Song with name, link href, artist, album and size text. Cell text comes from em highlights, from
 * a link inside the cell, or from the cell itself, as chosen by em_or_a_em_or_a. Any exception
 * ends parsing silently, so getSongs returns whatever rows were collected before it.
 */
package cn.velrovo.musicgo.html;

import android.text.TextUtils;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MP3ListProcessor extends XPathProcessor {

	/**
	 * Accumulates across calls to process; nothing here clears it.
	 */
	private List<Song> mSongs = new ArrayList<Song>();
	
	@Override
	public void process(byte[] html) {
		try {
			Document doc = getDocument(html);
			// Element names are upper case because NekoHTML reports HTML element names that way by
			// default; a null document makes this line throw, leaving the list empty.
			NodeList list = XPathAPI.selectNodeList(doc.getDocumentElement(), "//TABLE[@class='table-song-list']/TBODY/TR");
			int length = list.getLength();
			for (int i = 0; i < length; ++i) {
				Node songNode = XPathAPI.selectSingleNode(list.item(i), "./TD[@class='second']/A");
				if (songNode != null) {
					Node artistNode = XPathAPI.selectSingleNode(list.item(i), "./TD[@class='third']/SPAN");
					Node albumNode = XPathAPI.selectSingleNode(list.item(i), "./TD[@class='fourth']/SPAN");
					Node sizeNode = XPathAPI.selectSingleNode(list.item(i), "./TD[@class='seventh']/SPAN");
					if (sizeNode == null || TextUtils.isEmpty(getText(sizeNode))) {
						sizeNode = XPathAPI.selectSingleNode(list.item(i), "./TD[@class='eighth']/SPAN");
					}
					Song song = new Song();
					song.name = em_or_a_em_or_a(songNode);
					song.zhangmenUrl = getAttribute(songNode, "href");
					song.artist = em_or_a_em_or_a(artistNode);
					song.album = em_or_a_em_or_a(albumNode);
					song.sizeString = getText(sizeNode);
					mSongs.add(song);
				}	
			}
		} catch (Exception e) {
		}
	}

	public List<Song> getSongs() {
		return mSongs;
	}

	// get text for a node with n em childs
	private String emlist(Node parent) {
		// For example an A with children <em>Foo</em> - <em>Bar</em> yields "Foo Bar"; text
		// between the em children is dropped.
		StringBuilder buf = new StringBuilder();
		NodeList children = parent.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; ++i) {
			Node child = children.item(i);
			if ("em".equalsIgnoreCase(child.getNodeName())) {
				buf.append(getText(child)).append(' ');
			} 
		}
		// Callers invoke this only when an em child exists, so the buffer is never empty here.
		if (buf.charAt(buf.length() - 1) == ' ') {
			buf.deleteCharAt(buf.length() - 1);
		}
		return buf.toString();
	}
	
	// fetch em, a->all children em, or the parent text
	private String em_or_a_em_or_a(Node parent) {
		// A null parent falls through every branch to getText(null), which gives an empty string.
		String ret;
		Node child = firstChildByName(parent, "EM");
		if (child == null) {	// no em child
			child = firstChildByName(parent, "A");
			if (child == null) {	// no a child, return parent's text
				ret = getText(parent);
			} else {
				Node emNode = firstChildByName(child, "EM");
				if (emNode != null) {	//	return a->em list
					ret = emlist(child);
				} else {	// return a
					ret = getText(child);
				}
			}
		} else {	// return em list
			ret = emlist(parent);
		}
		return ret;
	}
	
}
