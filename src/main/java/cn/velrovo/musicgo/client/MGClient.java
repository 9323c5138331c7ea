/*
 * Fetches music listings, search results and song links over HTTP and hands the results to one
 * MGClientListener. Each public request method starts its own background thread and returns at
 * once. That thread builds a client with createHttpClient, runs a single GET and reports back
 * through the listener with the caller's opId. A non-success status or any exception becomes an
 * MGError carrying the command constant, a status code and that opId. Most handlers pass the raw
 * response bytes on unparsed, but word suggestions are split into a list here and song links are
 * pulled out of the page and decoded by extractSongUrl and decodeSongUrl.
 */
package cn.velrovo.musicgo.client;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import cn.velrovo.musicgo.html.Artist;
import cn.velrovo.musicgo.util.NetworkWatcher;
import cn.velrovo.musicgo.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Instances keep no per-request state: each call gets a fresh client, so several requests can run
 * at once, and their callbacks may arrive in any order on their own worker threads, never on the
 * calling thread.
 */
public class MGClient {

	/**
	 * Base for the static listing endpoints; it ends in '/', so callers append a bare resource
	 * name such as "top100" or "song_" plus an index.
	 */
	public static final String END_POINT = "http://content.musicgo.example/static/musicgo/";

	/**
	 * In milliseconds, applied both to opening the connection and to each socket read, so a
	 * stalled response fails after 10 seconds of silence, not 10 seconds in total.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Read by the worker threads only when they report, so whatever listener is set at that moment
	 * receives the callback; null makes most handlers drop the result silently.
	 */
	private MGClientListener mListener = null;

	/**
	 * Builds a new client for a single request; every caller shuts down its connection manager in
	 * a finally block, so clients are never shared or reused between calls.
	 */
	private DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		// Disables the "Expect: 100-continue" handshake; these requests are plain GETs, so waiting
		// for an interim reply would only add delay.
		HttpProtocolParams.setUseExpectContinue(params, false);

		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		// The proxy is used only when Wi-Fi is down and NetworkWatcher reports one, and a null
		// proxy is ignored even then, so Wi-Fi traffic always goes direct.
		if (!NetworkWatcher.isWifiConnected() && NetworkWatcher.hasProxy()) {
			HttpHost proxy = NetworkWatcher.getProxy();
			if (proxy != null) {
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}

		return httpClient;
	}

	private String getBodyAsString(HttpEntity entity) {

		String xml = "";
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int bytesRead;
			InputStream is = entity.getContent();
			while ((bytesRead = is.read(buf)) != -1) {
				baos.write(buf, 0, bytesRead);
			}
			byte[] bytes = baos.toByteArray();
			xml = Utilities.getUTF8String(bytes);
		}
		catch (Exception e) {}

		return xml;
	}

	/**
	 * Reads the whole entity into memory. A read error is thrown on, so the caller reports it as
	 * a failure.
	 */
	private byte[] getBodyAsBytes(HttpEntity entity) throws IOException {

		// Reads in 2 KB chunks until read returns -1, so the whole body sits in memory before the
		// listener sees it.
		byte[] bytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int bytesRead;
			InputStream is = entity.getContent();
			while ((bytesRead = is.read(buf)) != -1) {
				baos.write(buf, 0, bytesRead);
			}
			bytes = baos.toByteArray();
		}
		catch (Exception e) {
			throw new IOException(e);
		}

		return bytes;
	}

	public MGClientListener getListener() {
		return mListener;
	}

	/**
	 * Takes effect for requests already in flight too, because each worker thread reads the field
	 * when it reports rather than capturing it at start.
	 */
	public void setListener(MGClientListener listener) {
		mListener = listener;
	}

	/**
	 * Null or empty values are skipped entirely, and the value is appended as given, so callers
	 * must URL-encode it first.
	 */
	private void appendParams(StringBuilder param, String key, String val) {
		if ((val != null) && (val.length() > 0)) {
			param.append("&").append(key).append("=").append(val);
		}
	}

	private void appendFirstParams(StringBuilder param, String key, int val) {
		param.append("?").append(key).append("=").append(val);
	}

	/**
	 * Opens the query string with '?', so it must be the first parameter added to a base URL that
	 * has no query yet.
	 */
	private void appendFirstParams(StringBuilder param, String key, String val) {
		param.append("?").append(key).append("=").append(val);
	}

	private void appendParams(StringBuilder param, String key, int val) {
		param.append("&").append(key).append("=").append(val);
	}

	private void appendParams(StringBuilder param, String key, int[] vals) {
		if ((vals != null) && (vals.length > 0)) {
			param.append("&").append(key).append("=");
			for (int v : vals) {
				param.append(v).append(',');
			}
			param.deleteCharAt(param.length() - 1);
		}
	}

	/**
	 * Requests the top-100 listing and passes the raw body to clientDidGetNewTop100; the call
	 * returns as soon as the thread starts, and the result or error arrives later on that thread.
	 */
	public void getTop100NewSong(final String opId) {

		Thread t = new Thread() {

			@Override
			public void run() {
				// Background priority keeps network work from competing with the UI thread for
				// CPU.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get new top 100 HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(END_POINT + "top100");
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					// Any status of 300 or more counts as failure; for example a 404 is reported
					// with statusCode 404, while 200 goes on to read the body.
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_NEW_TOP_100;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							// The body is read only when a listener exists; a read error thrown
							// here falls into the catch below and is reported as a 500.
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetNewTop100(opId, data);
						}
					}

				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get new top 100 " + e);

					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_NEW_TOP_100;
						// Exceptions such as timeouts, unknown hosts or read failures have no HTTP
						// status, so they are all reported as 500 to give the listener one error
						// shape.
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					// Runs on success, failure and exception alike, closing this request's
					// connections so no sockets outlive the thread.
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();

	}

	/**
	 * Same flow as the top-100 request, aimed at the "top500" resource and reported with
	 * C_GET_TOP_500 or clientDidGetTop500.
	 */
	public void getTop500Song(final String opId) {

		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get top 500 song HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(END_POINT + "top500");
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_TOP_500;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetTop500(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get top 500 content: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_TOP_500;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();

	}

	/**
	 * Fetches completion words for the given prefix from an external suggestion service and
	 * delivers them as a list of strings instead of raw bytes.
	 */
	public void getWordSuggestion(final String opId, final String prefix) {

		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get Word Suggestion HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					StringBuilder buffer = new StringBuilder("http://nssug.baidu.com/su");
					// The prefix is percent-encoded as GBK, and the reply is decoded as GBK below,
					// so both directions use the same charset.
					appendFirstParams(buffer, "wd", URLEncoder.encode(prefix, "gbk"));
					HttpGet method = new HttpGet(Utilities.escapeUrl(buffer.toString()));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_WORD_SUGGESTION;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							String body = Utilities.getString(data, "gbk");
							// An empty body, or one with no '[' ... ']' pair, ends the request
							// with neither a success nor an error callback.
							if (!TextUtils.isEmpty(body)) {
								int start = body.indexOf('[');
								// Searching from start finds the first ']' after the first '[';
								// for a body like x(['ab','ac']) the part between is 'ab','ac'.
								int end = body.indexOf(']', start);
								if ((start != -1) && (end != -1)) {
									String suggestionPart = body.substring(start + 1, end);
									// Continuing that example, the split gives 'ab' and 'ac'; each
									// is passed through Utilities.trim with a single quote, and
									// empty results are dropped before the list is delivered.
									String[] words = suggestionPart.split(",");
									List<String> wordList = new ArrayList<String>();
									for (String word : words) {
										String trimmed = Utilities.trim(word, '\'');
										if (!TextUtils.isEmpty(trimmed)) {
											wordList.add(trimmed);
										}
									}
									mListener.clientDidGetWordSuggestion(opId, wordList);
								}
							}
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get word suggestion: " + e);

					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_WORD_SUGGESTION;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();

	}

	/**
	 * The index string is appended to "song_" unescaped, so it must already be a valid URL path
	 * fragment; the raw body goes to clientDidGetSongOfIndex.
	 */
	public void getSongOfIndex(final String opId, final String index) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song of index HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(END_POINT + "song_" + index);
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_SONG_OF_INDEX;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetSongOfIndex(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song of index: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_OF_INDEX;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * Searches with the keyword alone; passing a null artist makes the three-argument form skip
	 * the artist part.
	 */
	public void searchMp3(final String opId, final String keyword) {
		searchMp3(opId, keyword, null);
	}

	/**
	 * Runs a search-page query and hands the raw GBK page bytes to clientDidSearchMp3 without
	 * parsing them.
	 */
	public void searchMp3(final String opId, final String songName, final String artist) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song url HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					// The base URL already carries a query string, which is why the keyword is
					// added with appendParams (prefix '&') and not appendFirstParams.
					StringBuilder buf = new StringBuilder("http://mp3.baidu.com/m?ct=134217728&lm=0");
					if (TextUtils.isEmpty(artist)) {
						appendParams(buf, "word", URLEncoder.encode(songName, "gbk"));
					} else {
						// Name and artist are joined with a space and encoded together, so "Song"
						// by "Band" becomes the single word value "Song Band" in GBK
						// percent-encoding.
						appendParams(buf, "word", URLEncoder.encode(songName + " " + artist, "gbk"));
					}
					HttpGet method = new HttpGet(Utilities.escapeUrl(buf.toString()));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_SEARCH_MP3;
							// Unlike the listing requests, a failing status here is always
							// reported as 500, not as the status the server actually returned.
							err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						byte[] data = getBodyAsBytes(response.getEntity());
						// The body has already been read before this check, so a read error is
						// reported as a failure even though no listener may be set.
						if (mListener != null) {
							mListener.clientDidSearchMp3(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song url: " + e);

					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_SEARCH_MP3;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * Scans a GBK page for a numeric seed and an encoded link in its script text, decodes the link
	 * with that seed and URL-encodes its file name; returns null when either marker or its
	 * terminating comma is missing.
	 */
	private String extractSongUrl(byte[] data) {

		String sertimDeclaration = "var sertim = ";
		String encurlDeclaration = "var encurl = \"";

		String body = Utilities.getString(data, "gbk");
		int index = body.indexOf(sertimDeclaration);
		if (index != -1) {
			int end = body.indexOf(',', index);
			if (end != -1) {
				// The seed is the text between "var sertim = " and the next comma; for "var sertim
				// = 27," that is "27", parsed by Utilities.getInt.
				int sertim = Utilities.getInt(body.substring(index + sertimDeclaration.length(), end));

				// The link declaration is searched only after the seed's comma, so the seed must
				// appear first in the page.
				index = body.indexOf(encurlDeclaration, end);
				if (index != -1) {
					end = body.indexOf(',', index);
					if (end != -1) {
						// Skips the opening quote and drops the one character before the comma;
						// for var encurl = "Bcd", this yields Bcd.
						String encoded = body.substring(index + encurlDeclaration.length(), end - 1);
						// If spacing or other text put the closing quote earlier, for example
						// "Bcd" , which first yields Bcd", cutting at the first quote still leaves
						// Bcd.
						index = encoded.indexOf('"');
						if (index != -1) {
							encoded = encoded.substring(0, index);
						}

						String decoded = decodeSongUrl(encoded, sertim);
						// Only the last path segment is URL-encoded, so the slashes and host stay
						// intact. For example, ".../dir/a b.mp3" becomes ".../dir/a%20b.mp3".
						index = decoded.lastIndexOf('/');
						if (index != -1) {
							String last = decoded.substring(index + 1);
							// The one-argument URLEncoder.encode uses the platform default charset
							// and form encoding, where a space becomes '+', hence the swap to %20
							// so the result is valid in a path.
							last = URLEncoder.encode(last).replace("+", "%20");
							decoded = decoded.substring(0, index + 1) + last;
						}

						return decoded;
					}
				}
			}
		}

		// Null here leads getSongUrl to report C_GET_SONG_URL as failed.
		return null;
	}

	/**
	 * Downloads the page at urlOfUrl, extracts and decodes the real song link, and delivers it as
	 * a string; any outcome other than a non-empty link is reported as a 500 failure.
	 */
	public void getSongUrl(final String opId, final String urlOfUrl) {

		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song url HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(Utilities.escapeUrl(urlOfUrl));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					boolean success = false;
					// Only statuses below 300 are examined; any other status leaves success false
					// and falls through to the error report.
					if (statusCode < 300) {
						// request successed
						byte[] data = getBodyAsBytes(response.getEntity());
						String songUrl = extractSongUrl(data);
						// Both a null return from extractSongUrl and an empty decoded string count
						// as failure.
						if (!TextUtils.isEmpty(songUrl)) {
							success = true;
							mListener.clientDidGetSongUrl(opId, songUrl);
						}
					}

					if (!success) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_URL;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song url: " + e);

					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_URL;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * 解密算法
	 * 
	 * @param urlEncoded
	 *            待解密的字符串
	 * @param seed
	 *            解密初始字密的秘钥
	 * @return 返回解密后的字符串
	 */
	private String decodeSongUrl(String urlEncoded, int seed) {
		// Letters and digits are shifted back within a 62-symbol alphabet, and every other
		// character, such as '/', ':' or '.', is copied through unchanged.
		int stringLen = urlEncoded.length();
		Map<Integer, Integer> charMap = new HashMap<Integer, Integer>();
		Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
		StringBuilder decodedStr = new StringBuilder();

		// The shift is seed modulo 26 and is never zero; seed 27 gives 1, seed 26 would give 0 and
		// becomes 1, seed 30 gives 4.
		int charOffset = seed % 26;
		if (charOffset == 0) {
			charOffset = 1;
		}

		// Index 0..9 maps to char codes 48..57, the digits '0' to '9'.
		fillCharMap(0, 9, 48, charMap, indexMap);
		// Index 10..35 maps to codes 65..90, 'A' to 'Z', since 55 + 10 = 65.
		fillCharMap(10, 35, 55, charMap, indexMap);
		// Index 36..61 maps to codes 97..122, 'a' to 'z', since 61 + 36 = 97, giving one ordered
		// alphabet of digits, then uppercase, then lowercase.
		fillCharMap(36, 61, 61, charMap, indexMap);

		for (int i = 0; i < stringLen; i++) {
			char decodedChar = urlEncoded.charAt(i);

			if ((Character.isDigit(decodedChar) || Character.isLowerCase(decodedChar) || Character.isUpperCase(decodedChar))) {
				int index = indexMap.get((int) decodedChar);
				// With shift 1, 'B' at index 11 becomes index 10, which is 'A'; 'a' at index 36
				// becomes 35, which is 'Z', so the shift crosses case boundaries.
				index = index - charOffset;
				if (index < 0) {
					// Wraps below zero around the 62 symbols: with shift 1, '0' at index 0 becomes
					// -1, then 61, which is 'z'.
					index = index + 62;
				}
				int ch = charMap.get(index);
				decodedChar = (char) ch;
			}
			decodedStr.append(decodedChar);
		}
		return decodedStr.toString();
	}

	/**
	 * Fills both directions of the mapping for one contiguous range, so charMap turns an index
	 * into a char code and indexMap turns a char code back into an index; startIndex and endIndex
	 * are inclusive.
	 */
	private void fillCharMap(int startIndex, int endIndex, int offset, Map<Integer, Integer> charMap, Map<Integer, Integer> indexMap) {
		int charCode;
		for (int i = startIndex; i <= endIndex; i++) {
			charCode = offset + i;
			charMap.put(i, charCode);
			indexMap.put(charCode, i);
		}
	}

	/**
	 * Queries a lookup service by title and optional artist, then forwards the raw response for
	 * any status below 300, leaving all parsing to the listener.
	 */
	public void getSongUrlAndLyricsId(final String opId, final String name, final String artist) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song url HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					StringBuilder buf = new StringBuilder("http://box.zhangmen.baidu.com/x?op=12&count=1&mtype=1&title=");
					// The name is lowercased before GBK encoding; "$$" separates the title from
					// the artist field.
					buf.append(URLEncoder.encode(name.toLowerCase(), "gbk")).append("$$");
					if (!TextUtils.isEmpty(artist)) {
						buf.append(URLEncoder.encode(artist.toLowerCase(), "gbk"));
					}
					// For name "Hello" and artist "Band" the title value is hello$$band$$$$; with
					// no artist it is hello$$$$$$, so the separators are present either way.
					buf.append("$$$$");
					HttpGet method = new HttpGet(Utilities.escapeUrl(buf.toString()));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					boolean success = false;
					// Success depends on the status alone: an empty or unexpected body still
					// reaches clientDidGetSongUrlAndLyricsId.
					if (statusCode < 300) {
						// request successed
						byte[] data = getBodyAsBytes(response.getEntity());
						success = true;
						mListener.clientDidGetSongUrlAndLyricsId(opId, data);
					}

					if (!success) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_URL_AND_LYRICS_ID;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song url: " + e);

					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_URL_AND_LYRICS_ID;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * Fetches the "top200" resource; a status of 300 or more is reported with the real status, and
	 * an exception is reported as 500.
	 */
	public void getTop200Artist(final String opId) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get top 200 artist HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(END_POINT + "top200");
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_TOP_200_ARTIST;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetTop200Artist(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get top 200 artists: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_TOP_200_ARTIST;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * Fetches the "rihangeshou" resource and reports it with the C_GET_JAPAN_KOREAN_ARTIST command
	 * and clientDidGetJapanKoreanArtist callback, in the same flow as the other listing requests.
	 */
	public void getJapanKoreanArtist(final String opId) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get japan/korean artist HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(END_POINT + "rihangeshou");
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_JAPAN_KOREAN_ARTIST;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetJapanKoreanArtist(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get japan/korean singers: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_JAPAN_KOREAN_ARTIST;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();

	}

	/**
	 * Fetches the "oumeigeshou" resource and reports it with the C_GET_EUROPE_US_ARTIST command
	 * and clientDidGetEuropeUSArtist callback.
	 */
	public void getEuropeUSArtist(final String opId) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get europe/us artist HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(END_POINT + "oumeigeshou");
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_EUROPE_US_ARTIST;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetEuropeUSArtist(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get europe/us singers: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_EUROPE_US_ARTIST;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();

	}

	/**
	 * As with songs, the index is appended to "artist_" unescaped.
	 */
	public void getArtistOfIndex(final String opId, final String index) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get artist of index HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(END_POINT + "artist_" + index);
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_ARTIST_OF_INDEX;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetArtistOfIndex(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get artist of index: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_ARTIST_OF_INDEX;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * Requests the song list for one artist, keyed by the artist's name inside the path.
	 */
	public void getSongOfArtist(final String opId, final Artist artist) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song of artist HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					// The name may contain non-ASCII text, so the path is escaped with
					// Utilities.escapeUrl using UTF-8; a null artist throws here inside the try
					// and is reported as a 500.
					HttpGet method = new HttpGet(Utilities.escapeUrl(END_POINT + "artistsong_" + artist.name, "utf-8"));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_SONG_OF_ARTIST;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetSongOfArtist(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song of artist: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_OF_ARTIST;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	public void getSongCategories(final String opId) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song categories HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					// Fetches the top-level category list; the fixed name needs no escaping, but
					// it goes through the same UTF-8 escape as the category requests below.
					HttpGet method = new HttpGet(Utilities.escapeUrl(END_POINT + "categories", "utf-8"));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_SONG_CATEGORIES;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetSongCategories(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song category: " + e);

					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_CATEGORIES;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * The category string becomes part of the path "categories_" plus the category, escaped as
	 * UTF-8, and the raw body goes to clientDidGetSongSubCategories.
	 */
	public void getSongSubCategories(final String opId, final String category) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song sub categories HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {

					HttpGet method = new HttpGet(Utilities.escapeUrl(END_POINT + "categories_" + category, "utf-8"));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_SONG_SUB_CATEGORIES;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetSongSubCategories(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song sub category: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_SUB_CATEGORIES;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

	/**
	 * Same flow with the "categorysong_" prefix; the raw body is delivered through
	 * clientDidGetSongOfCategory and errors carry C_GET_SONG_OF_CATEGORY.
	 */
	public void getSongOfCategory(final String opId, final String category) {
		Thread t = new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setName("Get song sub of category HTTP thread");

				DefaultHttpClient client = createHttpClient();
				try {
					HttpGet method = new HttpGet(Utilities.escapeUrl(END_POINT + "categorysong_" + category, "utf-8"));
					HttpResponse response = client.execute(method);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode >= 300) {
						// request failed
						if (mListener != null) {
							MGError err = new MGError();
							err.command = MGConst.C_GET_SONG_OF_CATEGORY;
							err.statusCode = statusCode;
							err.opId = opId;
							mListener.clientDidFailWithError(err);
						}
					} else {
						// request successed
						if (mListener != null) {
							byte[] data = getBodyAsBytes(response.getEntity());
							mListener.clientDidGetSongOfCategory(opId, data);
						}
					}
				}
				catch (Exception e) {
					Log.w("MusicGo", "Failed to get song of category: " + e);
					if (mListener != null) {
						MGError err = new MGError();
						err.command = MGConst.C_GET_SONG_OF_CATEGORY;
						err.statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						err.opId = opId;
						mListener.clientDidFailWithError(err);
					}
				}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.start();
	}

}
