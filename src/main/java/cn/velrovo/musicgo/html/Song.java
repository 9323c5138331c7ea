package cn.velrovo.musicgo.html;

import android.text.TextUtils;

import cn.velrovo.musicgo.client.MGConst;

import java.io.Serializable;

import org.json.JSONObject;

public class Song implements Serializable {
	private static final long serialVersionUID = 4402163624317705265L;

	public String name;
	
	public String artist;
	
	public String album;
	
	public String url;
	
	public String zhangmenUrl;
	
	public String sizeString;
	
	public int lyricsId;
	
	/**
	 * Reads one entry of a song list; null when the entry has no name.
	 */
	public static Song fromJson(JSONObject obj) {
		String name = obj.optString(MGConst.KEY_NAME);
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		Song song = new Song();
		song.name = name;
		song.artist = obj.optString(MGConst.KEY_ARTIST);
		song.album = obj.optString(MGConst.KEY_ALBUM);
		song.lyricsId = obj.optInt(MGConst.KEY_LYRICS_ID);
		song.url = obj.optString(MGConst.KEY_URL);
		song.zhangmenUrl = obj.optString(MGConst.KEY_EXTRA_URL);
		return song;
	}
	
}
