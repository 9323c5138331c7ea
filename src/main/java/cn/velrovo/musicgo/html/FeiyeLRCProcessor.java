package cn.velrovo.musicgo.html;

import android.text.TextUtils;

import cn.velrovo.musicgo.util.Utilities;

public class FeiyeLRCProcessor implements HtmlNodeWalker.Callback {
	
	private static final String PATH_LINK="div.0.a.*";
	
	private String mUrl;
	private HtmlProcessor mProcessor;
	
	public void process(byte[] data) {
		String html = Utilities.getString(data, "gbk");
		mProcessor = new HtmlProcessor(html);
		mProcessor.seekString("<div id=\"down\">");
		HtmlNode node = mProcessor.parse();
		if (node != null) {
			HtmlNodeWalker walker = new HtmlNodeWalker(node, this);
			walker.addPath(PATH_LINK);
			walker.walk();
		}
	}
	
	@Override
	public void performAction(String path, HtmlNode node) {
		// Once mUrl is set, later links are ignored, so only the first match is kept.
		if (PATH_LINK.equals(path) && TextUtils.isEmpty(mUrl)) {
			if (node.rawPlainContent().toLowerCase().indexOf("lrc") != -1) {
				mUrl = (String) node.attributeForKey("href");
				if (!mUrl.startsWith("http://")) {
					mUrl = "http://lrc.feiyes.net/" + mUrl;
				}
			}
		}
	}

	public String getUrl() {
		return mUrl;
	}


}
