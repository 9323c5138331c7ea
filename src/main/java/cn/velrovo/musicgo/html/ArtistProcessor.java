/*
 * Pulls artist names from a GBK-encoded page, one `<div class="block">` section at a time. process
 * parses the first block and more() moves on to each later one on the same HtmlProcessor, so
 * process must run first. Each block is walked with PATH_ARTIST, and the text of every matched
 * link goes into mArtists.
 */
package cn.velrovo.musicgo.html;

import cn.velrovo.musicgo.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ArtistProcessor implements HtmlNodeWalker.Callback {
	
	/**
	 * Matches the first a in every td of every tr in the block's first table, for example
	 * div.0.table.0.tr.2.td.1.a.0.
	 */
	public static final String PATH_ARTIST =
			"div.0.table.0.tr.*.td.*.a.0";
	
	private HtmlProcessor mProcessor;
	
	private List<String> mArtists = new ArrayList<String>();
	
	public void process(byte[] data) {
		String html = Utilities.getString(data, "gbk");
		mProcessor = new HtmlProcessor(html);
		 mProcessor.seekString("<div class=\"block\">");
		 HtmlNode node = mProcessor.parse();
		 if (node != null) {
			 HtmlNodeWalker walker = new HtmlNodeWalker(node, this);
			 walker.addPath(PATH_ARTIST);
			 walker.walk();
		 }
	}
	
	/**
	 * Look for more artists.
	 * @return true if more artists are found.
	 */
	public boolean more() {
		// Only the artists of the newly found block remain; process itself does not clear the
		// list.
		mArtists.clear();
		if (mProcessor.seekNext("<div class=\"block\">")) {
			HtmlNode node = mProcessor.parse();
			if (node != null) {
				HtmlNodeWalker walker = new HtmlNodeWalker(node, this);
				walker.addPath(PATH_ARTIST);
				walker.walk();
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void performAction(String path, HtmlNode node) {
		if (PATH_ARTIST.equals(path)) {
			mArtists.add(node.rawPlainContent());
		}
	}

	public List<String> getArtists() {
		return mArtists;
	}
	
}
