package cn.velrovo.musicgo;

import android.text.TextUtils;

import cn.velrovo.musicgo.client.MGClient;
import cn.velrovo.musicgo.client.MGClientListener;
import cn.velrovo.musicgo.client.MGError;
import cn.velrovo.musicgo.html.MP3ListProcessor;
import cn.velrovo.musicgo.html.Song;

import java.util.List;
import java.util.UUID;

/**
 * Finds the MP3 url of a song: from its zhangmen page, or, without one, from the zhangmen page of
 * the first MP3 search result. Start it, join it, then read getUrl(), which is null on failure.
 */
public class SongUrlResolver extends Thread implements MGClientListener {

	private final String mName;
	private final String mArtist;
	private final String mZhangmenUrl;
	
	private MGClient mClient;
	private String mUrl;
	
	private final Object mLock = new Object();
	private boolean mDone;

	public SongUrlResolver(String name, String artist, String zhangmenUrl) {
		mName = name;
		mArtist = artist;
		mZhangmenUrl = zhangmenUrl;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	@Override
	public void run() {
		mClient = new MGClient();
		mClient.setListener(this);
		String opId = UUID.randomUUID().toString();
		
		synchronized (mLock) {
			if (TextUtils.isEmpty(mZhangmenUrl)) {
				mClient.searchMp3(opId, mName, mArtist);
			} else {
				mClient.getSongUrl(opId, mZhangmenUrl);
			}
			// The client answers on its own worker thread.
			while (!mDone) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		mClient.setListener(null);
	}
	
	private void done(String url) {
		synchronized (mLock) {
			mUrl = url;
			mDone = true;
			mLock.notifyAll();
		}
	}

	@Override
	public void clientDidFailWithError(MGError error) {
		done(null);
	}

	@Override
	public void clientDidSearchMp3(String opId, byte[] html) {
		MP3ListProcessor processor = new MP3ListProcessor();
		processor.process(html);
		List<Song> songs = processor.getSongs();
		if (songs.isEmpty() || TextUtils.isEmpty(songs.get(0).zhangmenUrl)) {
			done(null);
		} else {
			mClient.getSongUrl(opId, songs.get(0).zhangmenUrl);
		}
	}

	@Override
	public void clientDidGetSongUrl(String opId, String url) {
		done(url);
	}

	@Override
	public void clientDidGetNewTop100(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetTop200Artist(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetSongCategories(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetSongSubCategories(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetTop500(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetJapanKoreanArtist(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetEuropeUSArtist(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetSongOfCategory(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetSongOfIndex(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetArtistOfIndex(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetSongOfArtist(String opId, byte[] html) {
	}

	@Override
	public void clientDidGetWordSuggestion(String opId, List<String> wordSuggesions) {
	}

	@Override
	public void clientDidGetSongUrlAndLyricsId(String opId, byte[] html) {
	}
	
}
