/*
 * Fetches cover artwork for tracks one at a time on a background thread, saves each image into the
 * artwork folder and announces every saved file with a broadcast. addDownload queues an entry
 * keyed by a hash of its fields, and startDownload starts a worker for the queue head only when
 * none is running; each worker restarts startDownload when it ends, so the queue drains in order.
 * The worker asks the audioscrobbler web service by album, then by track, then by artist, parses
 * the first XML reply that yields an image URL, and streams that image to disk. mQueue, mEntryMap,
 * mDownloading and mControl are shared between callers and the worker, and abortAll or a lost
 * Context empties the queue.
 */
package cn.velrovo.musicgo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ArtworkDownloader {

	/**
	 * Milliseconds, used by createHttpClient for both the connect timeout and the socket read
	 * timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;
	private static final String API_KEY = "YOUR_LASTFM_API_KEY";
	
	/**
	 * Broadcast after each artwork file that exists on disk when its entry finishes, whether it
	 * was just downloaded or already cached.
	 */
	public static final String ACTION_ARTWORK_DOWNLOADED = "cn.velrovo.musicgo.ACTION_ARTWORK_DOWNLOADED";
	/**
	 * Extra holding the absolute path of the artwork file.
	 */
	public static final String EXTRA_OUT_ARTWORK_FILE = "artwork_file";
	
	// image size preference: a lower value is preferred
	private static final int SMALL = 2;
	private static final int MEDIUM = 1;
	private static final int LARGE = 0;
	/**
	 * Works out to 3, so extralarge ranks behind large, medium and small, and only mega (4) ranks
	 * lower.
	 */
	private static final int EXTRALARGE = SMALL + MEDIUM + LARGE;
	private static final int MEGA = 4;
	
	private static final int CONTROL_ABORT_ALL = 1;
	/**
	 * Set to CONTROL_ABORT_ALL to stop the running download; processGetResponse polls it between
	 * chunks, and startDownload clears the queue and resets it to 0.
	 */
	private int mControl;
	
	/**
	 * True while a worker thread owns the queue head, which keeps startDownload to a single
	 * worker.
	 */
	private boolean mDownloading = false;
	private WeakReference<Context> mContext;
	/**
	 * Entries waiting or in progress; the head stays queued until its worker finishes and polls
	 * it.
	 */
	private Queue<DownloadEntry> mQueue;
	/**
	 * Keyed by DownloadEntry.getArtworkName() to drop duplicate requests. After a normal finish
	 * the key is not removed, so the same four fields are ignored again until an abort clears the
	 * map.
	 */
	private Map<String, DownloadEntry> mEntryMap;

	/**
	 * Holds the Context weakly; once it is collected, the next startDownload or worker check
	 * treats the queue as aborted.
	 */
	public ArtworkDownloader(Context context) {
		mContext = new WeakReference<Context>(context);
		mQueue = new LinkedList<DownloadEntry>();
		mEntryMap = new HashMap<String, DownloadEntry>();
	}

	/**
	 * While a worker runs, the flag only takes effect at its next chunk check and when it calls
	 * startDownload on exit. Until then the queued entries, including the current one, remain in
	 * place.
	 */
	public void abortAll() {
		synchronized (this) {
			// With no download running there is no worker to apply the abort, so it is applied
			// now and does not wait for the next add.
			if (mDownloading) {
				mControl = CONTROL_ABORT_ALL;
			} else {
				mQueue.clear();
				mEntryMap.clear();
			}
		}
	}
	
	/**
	 * Aborts first, while the Context reference still exists. After this, mContext is null, and
	 * both null checks in startDownload and the worker read that as an abort.
	 */
	public void release() {
		abortAll();
		mContext.clear();
		mContext = null;
	}
	
	/**
	 * Builds the entry, uses its hash as the duplicate key, and only for a new key enqueues it and
	 * tries to start a worker. For example, a second call with the same rawName, title, artist and
	 * album is a no-op.
	 */
	public synchronized void addDownload(String rawName, String title, String artist, String album) {
		DownloadEntry entry = new DownloadEntry();
		entry.rawName = rawName;
		entry.title = title;
		entry.artist = artist;
		entry.album = album;
		String id = entry.getArtworkName();
		if (!mEntryMap.containsKey(id)) {
			synchronized (this) {
				mQueue.add(entry);
				mEntryMap.put(id, entry);
			}
			startDownload();
		}
	}

	/**
	 * Decides under the lock whether to begin the next entry, then starts the thread outside the
	 * lock so the network work never holds the monitor.
	 */
	private void startDownload() {
		DownloadEntry entry = null;
		synchronized (this) {
			if (!mDownloading) {
				boolean abortAll = false;
				// The field is copied first because release() can set mContext to null on another
				// thread.
				WeakReference<Context> contextRef = mContext;
				Context context = contextRef != null ? contextRef.get() : null;
				if (null == context) {
					mControl = CONTROL_ABORT_ALL;
				}
				if (mControl == CONTROL_ABORT_ALL) {
					mQueue.clear();
					mEntryMap.clear();
					abortAll = true;
				} else {
					// The entry is peeked rather than polled, so it stays at the head for the
					// worker to remove when it is done.
					entry = mQueue.peek();
					if (entry != null) {
						mDownloading = true;
					}
				}
				// A pending abort is used up here; afterwards mControl is 0 again, so later adds
				// proceed normally.
				if (abortAll) {
					mControl = 0;
				}
			}
		}
		if (entry != null) {
			final DownloadEntry tmp = entry;
			new Thread() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					Thread.currentThread().setName("Artwork Downloader");
					// The Context may have been collected since startDownload checked it. If so,
					// this entry is dropped, including its key, and the next startDownload call
					// aborts the rest.
					WeakReference<Context> contextRef = mContext;
					Context context = contextRef != null ? contextRef.get() : null;
					if (null == context) {
						synchronized (ArtworkDownloader.this) {
							mQueue.poll();
							mEntryMap.remove(tmp.getArtworkName());
							mDownloading = false;
						}
						startDownload();
						return;
					}
					// The file name is the MD5 of the entry's fields, so identical requests map to
					// the same file.
					File dst = new File(PrefUtil.getArtworkFolder(context), tmp.getArtworkName());
					boolean success = false;
					
					// An existing file counts as success without any network access, and it is
					// still broadcast.
					if (dst.exists()) {
						success = true;
					} else {
						// A fresh client per entry, shut down in the finally block below.
						DefaultHttpClient httpClient = createHttpClient();
						try {
							String url = null;

							try {
								// The first lookup, made only when an album is known; the artist
								// is added when present to narrow it. Replies with status 300 or
								// above are ignored.
								if (!TextUtils.isEmpty(tmp.album)) {//do a request by album(+artist)
									StringBuilder request = new StringBuilder();
									request.append("http://ws.audioscrobbler.com/2.0/?method=album.getinfo")
										   .append("&api_key=").append(API_KEY);
									if (!TextUtils.isEmpty(tmp.artist)) {
										request.append("&artist=").append(URLEncoder.encode(tmp.artist, "utf-8"));
									}
									request.append("&album=").append(URLEncoder.encode(tmp.album, "utf-8"));
									HttpGet method = new HttpGet(Utilities.escapeUrl(request.toString(), "utf-8"));
									HttpResponse response = httpClient.execute(method);
									int responseCode = response.getStatusLine().getStatusCode();
									if (responseCode < 300) {
										String albumInfo = getBodyAsString(response.getEntity());
										url = parseAlbumImageUrl(albumInfo);
									}
								}
								
								// The fallback by track needs both artist and title, and runs only
								// if the album lookup produced no URL.
								if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(tmp.artist) && !TextUtils.isEmpty(tmp.title)) {//do a request by track(+artist)
									StringBuilder request = new StringBuilder();
									request.append("http://ws.audioscrobbler.com/2.0/?method=track.getinfo")
										   .append("&api_key=").append(API_KEY)
										   .append("&artist=").append(URLEncoder.encode(tmp.artist, "utf-8"))
										   .append("&track=").append(URLEncoder.encode(tmp.title, "utf-8"));
									HttpGet method = new HttpGet(Utilities.escapeUrl(request.toString(), "utf-8"));
									HttpResponse response = httpClient.execute(method);
									int responseCode = response.getStatusLine().getStatusCode();
									if (responseCode < 300) {
										String trackInfo = getBodyAsString(response.getEntity());
										url = parseTrackImageUrl(trackInfo);
									}
								}
								
								// The last fallback uses the artist alone. For example, an entry
								// with only an artist skips straight to this request.
								if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(tmp.artist)) {//do a request by artist
									StringBuilder request = new StringBuilder();
									request.append("http://ws.audioscrobbler.com/2.0/?method=artist.getinfo")
										   .append("&api_key=").append(API_KEY)
										   .append("&artist=").append(URLEncoder.encode(tmp.artist, "utf-8"));
									HttpGet method = new HttpGet(Utilities.escapeUrl(request.toString(), "utf-8"));
									HttpResponse response = httpClient.execute(method);
									int responseCode = response.getStatusLine().getStatusCode();
									if (responseCode < 300) {
										String artistInfo = getBodyAsString(response.getEntity());
										url = parseArtistImageUrl(artistInfo);
									}
								}
								
								// Only a non-empty URL is downloaded; processGetResponse decides
								// success, which includes not being aborted part-way.
								if (!TextUtils.isEmpty(url)) {
									HttpGet method = new HttpGet(Utilities.escapeUrl(url));
									HttpResponse response = httpClient.execute(method);
									int responseCode = response.getStatusLine().getStatusCode();
									if (responseCode < 300 && processGetResponse(response, dst)) {
										success = true;
									}
								}
								
							} catch (Exception e) {
								// Any exception from a request or a parser lands here and skips
								// the remaining fallbacks. For example, malformed album XML means
								// the track and artist requests are never sent.
								Log.w("MusicGo", "failed to get artworks");
							}
						} finally {
							// Runs on every path through the try and releases this entry's
							// connections.
							httpClient.getConnectionManager().shutdown();
						}
					}
					
					if (success) {
						Intent intent = new Intent(ACTION_ARTWORK_DOWNLOADED);
						intent.putExtra(EXTRA_OUT_ARTWORK_FILE, dst.getAbsolutePath());
						
						if (context != null) {
							context.sendBroadcast(intent);
						}
					}
					
					// Removes the finished head and frees the worker slot. The recursive
					// startDownload call then picks the next entry or applies a pending abort.
					synchronized (ArtworkDownloader.this) {
						mQueue.poll();
						mDownloading = false;
					}
					startDownload();
				}
			}.start();
		}
	}
	
	/**
	 * Reads the whole entity in 2048-byte chunks and decodes it with Utilities.getUTF8String. It
	 * returns "" on any failure, which then makes the XML parser throw in the caller.
	 */
	private String getBodyAsString(HttpEntity entity){
        String info = "";
        try{
            ByteArrayOutputStream bao = new ByteArrayOutputStream();  
            byte[] data = new byte[2048];
            InputStream is = entity.getContent();
            
            // The loop writes before it reads, so the first pass writes zero bytes and the loop
            // stops once read returns -1.
            for(int count=0;count!=-1; count=is.read(data)){
                bao.write(data, 0, count);
            }
            info = Utilities.getUTF8String(bao.toByteArray());
        } catch(Exception e){
        	
        }
        return info;
    }
	
	/**
	 * Streams the response body into dstFile in 4096-byte chunks. It returns false, and leaves no
	 * file behind, when there is no body, the old file or parent folder cannot be handled, an
	 * abort is requested or writing fails. IOException from getContent reaches the caller's catch.
	 */
	private boolean processGetResponse(HttpResponse response, File dstFile) throws IOException{
		byte[] b = new byte[4096];
		int count = 0;
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();
		if(is == null){
			return false;
		}
		// Any existing file is removed first, so a failed or aborted write never leaves old
		// content under the new name.
		if (dstFile.exists()) {
			if (!dstFile.delete()) {
				return false;
			}
		}
		File parent = dstFile.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dstFile);
			// As in getBodyAsString, the first write is zero bytes because count starts at 0.
			while(count != -1){
				fos.write(b, 0, count);
				// Checked after each chunk, so abortAll stops a large image within one 4096-byte
				// step and deletes the partial file.
				if (mControl > 0) {
					if (null != fos) {
						try {fos.flush(); fos.close(); fos = null;} catch (IOException ex) {}
					}
					dstFile.delete();
					return false;
				}
				count = is.read(b);
			}
		} catch (Exception e) {
			dstFile.delete();
			return false;
		} finally {
			if (null != fos) {
				try {fos.flush(); fos.close();} catch (IOException ex) {}
			}
		}
		return true;
	}
	
	/**
	 * Uses HTTP/1.1, UTF-8 content and no Expect-Continue handshake, with TIMEOUT on both connect
	 * and read.
	 */
	private DefaultHttpClient createHttpClient() {
    	final HttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		
		HttpProtocolParams.setUseExpectContinue(params, false);
        
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		final DefaultHttpClient client = new DefaultHttpClient(params);
		
		// Check to see if we're connected through wifi
		if (!NetworkWatcher.isWifiConnected()) {
			// non-wifi connection found, see if we're using a proxy
			if (NetworkWatcher.hasProxy()) {
				// A proxy is applied only when Wi-Fi is not connected, NetworkWatcher reports one,
				// and it returns a non-null host.
				final HttpHost proxy = NetworkWatcher.getProxy();
				if (proxy != null) {
					client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
		}
		
		return client;
    }
	
	/**
	 * Starting on a START_TAG, advances until the END_TAG with the same name, which leaves the
	 * parser where the callers' require(END_TAG) expects it.
	 */
	private void skipUnknownTag(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		while (true) {
			int event = parser.next();
			if (event <= 0) {
				break;
			}
			if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(tag)) {
				break;
			}
		}
	}
	
	/**
	 * Reads the attribute with no namespace; a missing attribute becomes "" so the size
	 * comparisons below never see null.
	 */
	private String getAttributeValue(XmlPullParser parser, String attrName) {
		String ret = parser.getAttributeValue("", attrName);
		if (ret == null) {
			ret = "";
		} else {
			ret = ret.trim();
		}
		return ret;
	}
	
	/**
	 * Expects an lfm root and scans image children of its album element, keeping the URL of the
	 * best-ranked size. For example, small, medium, large and extralarge images give the large
	 * URL.
	 */
	private String parseAlbumImageUrl(String albumInfo) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(albumInfo));
        // The best rank seen so far. An unknown size also gets Integer.MAX_VALUE and so can never
        // replace it, leaving url null when no known size occurs.
        int type = Integer.MAX_VALUE;
        String url = null;
    	
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "lfm");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
        	String tag = parser.getName();
    		parser.require(XmlPullParser.START_TAG, "", tag);
            if ("album".equals(tag)) {
            	while (parser.nextTag() == XmlPullParser.START_TAG) {
            		String nodeName = parser.getName();
            		parser.require(XmlPullParser.START_TAG, "", nodeName);
            		if ("image".equals(nodeName)) {
            			String size = getAttributeValue(parser, "size");
            			int iType = Integer.MAX_VALUE;
            			if ("small".equalsIgnoreCase(size)) {
            				iType = SMALL;
            			} else if ("medium".equalsIgnoreCase(size)) {
            				iType = MEDIUM;
            			} else if ("large".equalsIgnoreCase(size)) {
            				iType = LARGE;
            			} else if ("extralarge".equalsIgnoreCase(size)) {
            				iType = EXTRALARGE;
            			} else if ("mega".equalsIgnoreCase(size)) {
            				iType = MEGA;
            			}
            			// Only a strictly better rank replaces the URL, so among equal sizes the
            			// first one wins.
            			if (type > iType) {
            				type = iType;
            				// nextText consumes the text and stops on the image END_TAG, which
            				// matches the require that follows.
            				url = parser.nextText();
            			} else {
            				skipUnknownTag(parser);
            			}
            		} else {
            			skipUnknownTag(parser);
            		}
                	parser.require(XmlPullParser.END_TAG, "", nodeName);
        		}
            } else {
        		skipUnknownTag(parser);
        	}
        	parser.require(XmlPullParser.END_TAG, "", tag);
        }
        parser.require(XmlPullParser.END_TAG, "", "lfm");
        
		return url;
	}
	
	/**
	 * Same ranking as parseAlbumImageUrl, applied to image children of the artist element under
	 * lfm.
	 */
	private String parseArtistImageUrl(String artistInfo) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(artistInfo));
        int type = Integer.MAX_VALUE;
        String url = null;
        
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "lfm");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
        	String tag = parser.getName();
        	parser.require(XmlPullParser.START_TAG, "", tag);
            if ("artist".equals(tag)) {
            	while (parser.nextTag() == XmlPullParser.START_TAG) {
            		String nodeName = parser.getName();
            		parser.require(XmlPullParser.START_TAG, "", nodeName);
            		if ("image".equals(nodeName)) {
            			String size = getAttributeValue(parser, "size");
            			int iType = Integer.MAX_VALUE;
            			if ("small".equalsIgnoreCase(size)) {
            				iType = SMALL;
            			} else if ("medium".equalsIgnoreCase(size)) {
            				iType = MEDIUM;
            			} else if ("large".equalsIgnoreCase(size)) {
            				iType = LARGE;
            			} else if ("extralarge".equalsIgnoreCase(size)) {
            				iType = EXTRALARGE;
            			} else if ("mega".equalsIgnoreCase(size)) {
            				iType = MEGA;
            			}
            			if (type > iType) {
            				type = iType;
            				url = parser.nextText();
            			} else {
            				skipUnknownTag(parser);
            			}
            		} else {
            			skipUnknownTag(parser);
            		}
                	parser.require(XmlPullParser.END_TAG, "", nodeName);
        		}
            } else {
        		skipUnknownTag(parser);
        	}
        	parser.require(XmlPullParser.END_TAG, "", tag);
        }
        parser.require(XmlPullParser.END_TAG, "", "lfm");
        
		return url;
	}
	
	/**
	 * Looks one level deeper than the other parsers, at image elements inside track/album, with
	 * the same size ranking.
	 */
	private String parseTrackImageUrl(String trackInfo) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(trackInfo));
        int type = Integer.MAX_VALUE;
        String url = null;
        
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "lfm");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
        	String tag = parser.getName();
        	parser.require(XmlPullParser.START_TAG, "", tag);
            if ("track".equals(tag)) {
            	while (parser.nextTag() == XmlPullParser.START_TAG) {
            		String nodeName = parser.getName();
            		parser.require(XmlPullParser.START_TAG, "", nodeName);
            		if ("album".equals(nodeName)) {
                    	while (parser.nextTag() == XmlPullParser.START_TAG) {
                    		String nodeName2 = parser.getName();
                    		parser.require(XmlPullParser.START_TAG, "", nodeName2);
                    		if ("image".equals(nodeName2)) {
                    			String size = getAttributeValue(parser, "size");
                    			int iType = Integer.MAX_VALUE;
                    			if ("small".equalsIgnoreCase(size)) {
                    				iType = SMALL;
                    			} else if ("medium".equalsIgnoreCase(size)) {
                    				iType = MEDIUM;
                    			} else if ("large".equalsIgnoreCase(size)) {
                    				iType = LARGE;
                    			} else if ("extralarge".equalsIgnoreCase(size)) {
                    				iType = EXTRALARGE;
                    			} else if ("mega".equalsIgnoreCase(size)) {
                    				iType = MEGA;
                    			}
                    			if (type > iType) {
                    				type = iType;
                    				url = parser.nextText();
                    			} else {
                    				skipUnknownTag(parser);
                    			}
                    		} else {
                    			skipUnknownTag(parser);
                    		}
                    		parser.require(XmlPullParser.END_TAG, "", nodeName2);
                    	}
                    } else {
                		skipUnknownTag(parser);
                	}
                	parser.require(XmlPullParser.END_TAG, "", nodeName);
            	}
            } else {
        		skipUnknownTag(parser);
        	}
        	parser.require(XmlPullParser.END_TAG, "", tag);
        }
        parser.require(XmlPullParser.END_TAG, "", "lfm");
        
		return url;
	}
	
	/**
	 * One queued request; the four strings are used only to form its key and to build the lookups.
	 */
	private static final class DownloadEntry implements Serializable {
		private static final long serialVersionUID = 1710206690862803500L;
		String rawName;
		String title;
		String artist;
		String album;

		/**
		 * Joins rawName, title, artist and album with ':' and returns the MD5 hex digest. A null
		 * field is appended as the text "null", so null and "null" give the same key.
		 */
		String getArtworkName() {
			StringBuilder sb = new StringBuilder();
			sb.append(rawName)
			.append(':').append(title)
			.append(':').append(artist)
			.append(':').append(album);
			// The 32-character hex digest serves as both the duplicate key in mEntryMap and the
			// artwork file name.
			return DigestUtils.md5Hex(sb.toString());
		}
	}
}
