/*
 * Extracts song names and artists from a GBK-encoded chart page, one block at a time. process
 * decodes the page, parses the first "block clearfix" div and walks the table cells matching
 * PATH_SONG. more moves the same processor to the next block and must come after process.
 * performAction fills the list: a "tdc" cell starts a Song and a "tdd" cell sets the latest Song's
 * artist.
 */
package cn.velrovo.musicgo.html;

import cn.velrovo.musicgo.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class TopListProcessor implements HtmlNodeWalker.Callback 
{
	private static final String PATH_SONG = "div.0.table.*.tr.*.td.*";
	private HtmlProcessor mProcessor;
	private List<Song> mSongs = new ArrayList<Song>();
	
	public void process(byte[] content)
	{
		String html = Utilities.getString(content, "gbk");
		
		mProcessor = new HtmlProcessor(html);
		mProcessor.seekString("<div class=\"block clearfix\">");

		HtmlNode node = mProcessor.parse();
		if(node != null)
		{
    		HtmlNodeWalker walker = new HtmlNodeWalker(node, this);
    		walker.addPath(PATH_SONG);
    		walker.walk();
		}
	}
	public boolean more()
	{
		// Cleared so getSongs returns only this block's songs; process does not clear the list.
		mSongs.clear();
		if(mProcessor.seekNext("<div class=\"block clearfix\">"))
		{
			HtmlNode node = mProcessor.parse();
			if(node != null)
			{
	    		HtmlNodeWalker walker = new HtmlNodeWalker(node, this);
	    		walker.addPath(PATH_SONG);
	    		walker.walk();
	    		return true;
			}
		}
		return false;
	}
	@Override
	public void performAction(String path, HtmlNode node) {
		if(PATH_SONG.equals(path)){
			String cssClass = (String)node.attributeForKey("class");
			if("tdc".equals(cssClass))
			{
				Song song = new Song();
				song.name = node.rawPlainContent();
				mSongs.add(song);
			}
			else if("tdd".equals(cssClass))
			{
				// Requires a "tdc" cell earlier in the current list.
				Song song = mSongs.get(mSongs.size()-1);
				song.artist = node.rawPlainContent();
			}
		}
	}
	public List<Song> getSongs(){
		return mSongs;
	}

}
