/*
 * Pulls the encurl value from a page's script text by cutting from "var encurl =" to the next
 * comma and stripping spaces, quotes and plus signs.
 */
package cn.velrovo.musicgo.html;

public class ZhangmenProcessor extends XPathProcessor {

	private String mUrl;
	
	@Override
	public void process(byte[] html) {
		try {
			String htmlDoc = new String(html, getEncoding());
			int index = htmlDoc.indexOf("var encurl");
			if (index != -1) {
				int comaIndex = htmlDoc.indexOf(',', index);
				if (comaIndex != -1) {
					// For example var encurl = 'ab' + 'cd', becomes abcd; mUrl stays null when no
					// match is found.
					mUrl = htmlDoc.substring(index + "var encurl =".length(), comaIndex).replace(" ", "").replace("'", "").replace("+", "");
				}
			}
		} catch (Exception e) {
		}
	}

	public String getUrl() {
		return mUrl;
	}
	
	
}
