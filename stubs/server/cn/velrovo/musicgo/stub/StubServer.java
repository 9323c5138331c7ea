/*
 * Stand-in for the outside servers that can't be had here: the app's content server
 * (MGClient.END_POINT) and the hosts the code names for word suggestions (nssug.baidu.com), MP3
 * search (mp3.baidu.com), song pages, song URLs and lyrics (box.zhangmen.baidu.com), lyrics search
 * (lrc.feiyes.net), artwork (ws.audioscrobbler.com) and the update file (updates.example), plus the
 * MP3 files (files.example) and images (images.example) its answers point to. It listens on a free
 * loopback port and takes proxy-form requests (absolute URL in the request line); useAsProxy()
 * points the app at it. Every answer is computed from the request and /catalogue.txt.
 */
package cn.velrovo.musicgo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer implements HttpHandler {

	public static final String CONTENT_URL = "http://content.musicgo.example/static/musicgo/";
	public static final String SONG_PAGE_URL = "http://box.zhangmen.baidu.com/song/";
	public static final String MP3_URL = "http://files.example/mp3/";
	public static final String IMAGE_URL = "http://images.example/artwork/";

	private static final String[] IMAGE_SIZES = {"small", "medium", "large", "extralarge"};
	private static final int FRAME_LENGTH = 417; // MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding

	private static final Pattern SONG_PAGE = Pattern.compile("/song/(\\d+)\\.html");
	private static final Pattern BDLRC = Pattern.compile("/bdlrc/(\\d*)/(\\d+)\\.lrc");
	private static final Pattern FEIYE_LRC = Pattern.compile("/lrc/(\\d+)\\.lrc");
	private static final Pattern MP3 = Pattern.compile("/mp3/(\\d+)\\.mp3");
	private static final Pattern IMAGE = Pattern.compile("/artwork/(\\w+)/([0-9a-f]{1,6})\\.png");

	private static final class Song {
		String name, artist, album, index, category, subCategory;
		int lyricsId;
		boolean isNew;
		StringBuilder lrc = new StringBuilder();
	}

	private static final class Artist {
		String name, region, index;
	}

	/** When set, MP3 answers send half their body, then wait (10 s at most) for this gate: a download in flight. */
	public static volatile CountDownLatch sMp3Gate;

	private final List<Song> mSongs = new ArrayList<Song>();
	private final List<Artist> mArtists = new ArrayList<Artist>();
	private final Map<String, String> mUpdate = new LinkedHashMap<String, String>();
	private final AtomicInteger mSertim = new AtomicInteger();
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private boolean mProxySet;
	private String mFailPrefix;
	private int mFailStatus;

	public static StubServer start() throws IOException {
		StubServer s = new StubServer();
		s.load();
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.mServer.createContext("/", s);
		s.mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		s.mServer.setExecutor(s.mExecutor);
		s.mServer.start();
		return s;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** android.net.Proxy.getDefaultHost()/getDefaultPort() read these two properties. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		mProxySet = true;
	}

	public void stop() {
		if (mProxySet) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The next request whose URL starts with urlPrefix gets status and no body. */
	public synchronized void failNext(String urlPrefix, int status) {
		mFailPrefix = urlPrefix;
		mFailStatus = status;
	}

	private synchronized int takeFailure(String url) {
		if (mFailPrefix != null && url.startsWith(mFailPrefix)) {
			mFailPrefix = null;
			return mFailStatus;
		}
		return 0;
	}

	private void load() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StubServer.class.getResourceAsStream("/catalogue.txt"), "utf-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("[")) {
					mSongs.get(mSongs.size() - 1).lrc.append(line).append('\n');
					continue;
				}
				String[] f = line.split("\\|", -1);
				if ("artist".equals(f[0])) {
					Artist a = new Artist();
					a.name = f[1];
					a.region = f[2];
					a.index = f[3];
					mArtists.add(a);
				} else if ("song".equals(f[0])) {
					Song s = new Song();
					s.name = f[1];
					s.artist = f[2];
					s.album = f[3];
					s.index = f[4];
					s.category = f[5];
					s.subCategory = f[6];
					s.lyricsId = Integer.parseInt(f[7]);
					s.isNew = "1".equals(f[8]);
					s.lrc.append("[ti:").append(s.name).append("]\n[ar:").append(s.artist)
							.append("]\n[al:").append(s.album).append("]\n");
					mSongs.add(s);
				} else if ("update".equals(f[0])) {
					mUpdate.put(f[1], f[2]);
				}
			}
		} finally {
			in.close();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			// a proxy-form request: the URL holds the host the app asked for
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			String path = uri.getRawPath();
			String query = uri.getRawQuery();
			int fail = takeFailure("http://" + host + path + (query != null ? "?" + query : ""));
			if (fail != 0) {
				ex.sendResponseHeaders(fail, -1);
			} else {
				dispatch(ex, host, path, query);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void dispatch(HttpExchange ex, String host, String path, String query) throws IOException {
		Matcher m;
		if ("content.musicgo.example".equals(host) && path.startsWith("/static/musicgo/")) {
			String json = content(decode(path.substring("/static/musicgo/".length()), "utf-8"));
			if (json != null) {
				send(ex, "application/json; charset=utf-8", json.getBytes("utf-8"));
				return;
			}
		} else if ("nssug.baidu.com".equals(host) && "/su".equals(path)) {
			send(ex, "text/javascript; charset=gbk", suggestions(param(query, "wd", "gbk")).getBytes("gbk"));
			return;
		} else if ("mp3.baidu.com".equals(host) && "/m".equals(path)) {
			send(ex, "text/html; charset=gbk", searchPage(param(query, "word", "gbk")).getBytes("gbk"));
			return;
		} else if ("box.zhangmen.baidu.com".equals(host)) {
			if ("/x".equals(path) && "12".equals(param(query, "op", "gbk"))) {
				send(ex, "text/xml; charset=gbk", songUrlReply(param(query, "title", "gbk")).getBytes("gbk"));
				return;
			}
			if ((m = SONG_PAGE.matcher(path)).matches() && song(m.group(1)) != null) {
				send(ex, "text/html; charset=gbk", songPage(song(m.group(1))).getBytes("gbk"));
				return;
			}
			// the directory is the id less its last two digits
			if ((m = BDLRC.matcher(path)).matches() && song(m.group(2)) != null
					&& m.group(2).startsWith(m.group(1)) && m.group(2).length() == m.group(1).length() + 2) {
				send(ex, "text/plain; charset=gbk", song(m.group(2)).lrc.toString().getBytes("gbk"));
				return;
			}
		} else if ("lrc.feiyes.net".equals(host)) {
			if ("/".equals(path)) {
				send(ex, "text/html; charset=gbk",
						feiyePage(param(query, "ar", "gbk"), param(query, "ti", "gbk")).getBytes("gbk"));
				return;
			}
			if ((m = FEIYE_LRC.matcher(path)).matches() && song(m.group(1)) != null) {
				send(ex, "text/plain; charset=gbk", song(m.group(1)).lrc.toString().getBytes("gbk"));
				return;
			}
		} else if ("ws.audioscrobbler.com".equals(host) && "/2.0/".equals(path)) {
			send(ex, "text/xml; charset=utf-8", lfm(param(query, "method", "utf-8"), param(query, "artist", "utf-8"),
					param(query, "album", "utf-8"), param(query, "track", "utf-8")).getBytes("utf-8"));
			return;
		} else if ("files.example".equals(host)) {
			if ((m = MP3.matcher(path)).matches() && song(m.group(1)) != null) {
				byte[] body = mp3(song(m.group(1)));
				CountDownLatch gate = sMp3Gate;
				if (gate == null) {
					send(ex, "audio/mpeg", body);
					return;
				}
				ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body, 0, body.length / 2);
				os.flush();
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// send the rest
				}
				os.write(body, body.length / 2, body.length - body.length / 2);
				os.close();
				return;
			}
		} else if ("images.example".equals(host)) {
			int size;
			if ((m = IMAGE.matcher(path)).matches() && (size = imageSize(m.group(1))) > 0) {
				send(ex, "image/png", png(size, (int) Long.parseLong(m.group(2), 16)));
				return;
			}
		} else if ("updates.example".equals(host) && "/update/android_app.json".equals(path)) {
			StringBuilder buf = new StringBuilder("{");
			for (Map.Entry<String, String> e : mUpdate.entrySet()) {
				buf.append(buf.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			send(ex, "application/json; charset=utf-8", buf.append('}').toString().getBytes("utf-8"));
			return;
		}
		ex.sendResponseHeaders(404, -1);
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String param(String rawQuery, String key, String charset) throws IOException {
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq != -1 && key.equals(pair.substring(0, eq))) {
					return decode(pair.substring(eq + 1), charset);
				}
			}
		}
		return "";
	}

	private static String decode(String raw, String charset) throws IOException {
		return URLDecoder.decode(raw, charset);
	}

	private Song song(String lyricsId) {
		for (Song s : mSongs) {
			if (String.valueOf(s.lyricsId).equals(lyricsId)) {
				return s;
			}
		}
		return null;
	}

	// content server: the path names MGClient builds; null for an unknown one
	private String content(String name) {
		StringBuilder buf = new StringBuilder();
		if ("top100".equals(name) || "top500".equals(name) || name.startsWith("song_")
				|| name.startsWith("artistsong_") || name.startsWith("categorysong_")) {
			for (Song s : mSongs) {
				boolean in = "top100".equals(name) ? s.isNew
						: "top500".equals(name) ? true
						: name.startsWith("song_") ? s.index.equalsIgnoreCase(name.substring(5))
						: name.startsWith("artistsong_") ? s.artist.equalsIgnoreCase(name.substring(11))
						: s.subCategory.equals(name.substring(13));
				if (in) {
					buf.append(buf.length() > 0 ? "," : "").append("{\"n\":").append(json(s.name))
							.append(",\"s\":").append(json(s.artist)).append(",\"a\":").append(json(s.album))
							.append(",\"l\":").append(s.lyricsId)
							.append(",\"g\":").append(json(SONG_PAGE_URL + s.lyricsId + ".html")).append('}');
				}
			}
			return "{\"sl\":[" + buf + "]}";
		}
		if ("top200".equals(name) || "rihangeshou".equals(name) || "oumeigeshou".equals(name)
				|| name.startsWith("artist_")) {
			for (Artist a : mArtists) {
				boolean in = "top200".equals(name) ? true
						: "rihangeshou".equals(name) ? "jk".equals(a.region)
						: "oumeigeshou".equals(name) ? "eu".equals(a.region)
						: a.index.equalsIgnoreCase(name.substring(7));
				if (in) {
					buf.append(buf.length() > 0 ? "," : "").append("{\"n\":").append(json(a.name))
							.append(",\"u\":").append(json(CONTENT_URL + "artistsong_" + a.name)).append('}');
				}
			}
			return "{\"al\":[" + buf + "]}";
		}
		if ("categories".equals(name) || name.startsWith("categories_")) {
			Set<String> names = new LinkedHashSet<String>();
			for (Song s : mSongs) {
				if ("categories".equals(name)) {
					names.add(s.category);
				} else if (s.category.equals(name.substring(11))) {
					names.add(s.subCategory);
				}
			}
			for (String n : names) {
				buf.append(buf.length() > 0 ? "," : "").append(json(n));
			}
			return "{\"sl\":[" + buf + "]}";
		}
		return null;
	}

	private String suggestions(String prefix) {
		Set<String> words = new LinkedHashSet<String>();
		String p = prefix.toLowerCase(Locale.US);
		for (Song s : mSongs) {
			if (s.name.toLowerCase(Locale.US).startsWith(p)) words.add(s.name);
		}
		for (Artist a : mArtists) {
			if (a.name.toLowerCase(Locale.US).startsWith(p)) words.add(a.name);
		}
		StringBuilder buf = new StringBuilder();
		for (String w : words) {
			buf.append(buf.length() > 0 ? "," : "").append('\'').append(w).append('\'');
		}
		return "window.baidu.sug({q:'" + prefix + "',p:false,s:[" + buf + "]});";
	}

	// the table MP3ListProcessor reads: one row per song whose name and artist hold every word
	private String searchPage(String words) {
		StringBuilder buf = new StringBuilder("<html><head><title>MP3</title></head><body>\n"
				+ "<table class=\"table-song-list\">\n<thead><tr><th>No.</th><th>Song</th><th>Artist</th>"
				+ "<th>Album</th><th>Format</th><th>Size</th></tr></thead>\n<tbody>\n");
		int row = 0;
		for (Song s : mSongs) {
			String text = (s.name + " " + s.artist).toLowerCase(Locale.US);
			boolean all = true;
			for (String w : words.trim().toLowerCase(Locale.US).split("\\s+")) {
				all &= text.contains(w);
			}
			if (all) {
				buf.append("<tr><td class=\"first\">").append(++row).append("</td>")
						.append("<td class=\"second\"><a href=\"").append(SONG_PAGE_URL).append(s.lyricsId)
						.append(".html\" target=\"_blank\"><em>").append(xml(s.name)).append("</em></a></td>")
						.append("<td class=\"third\"><span>").append(xml(s.artist)).append("</span></td>")
						.append("<td class=\"fourth\"><span>").append(xml(s.album)).append("</span></td>")
						.append("<td class=\"sixth\"><span>mp3</span></td>")
						.append("<td class=\"seventh\"><span>")
						.append(String.format(Locale.US, "%.1f K", frames(s) * FRAME_LENGTH / 1024f)).append("</span></td></tr>\n");
			}
		}
		return buf.append("</tbody>\n</table>\n</body></html>\n").toString();
	}

	// the page MGClient.extractSongUrl reads: a new seed each time
	private String songPage(Song s) {
		int sertim = mSertim.incrementAndGet();
		return "<html><head><title>" + xml(s.name) + "</title>\n<script type=\"text/javascript\">\n"
				+ "var sertim = " + sertim + ", t = 0;\n"
				+ "var encurl = \"" + shift(MP3_URL + s.lyricsId + ".mp3", sertim) + "\", u = 0;\n"
				+ "</script></head><body>" + xml(s.name) + " - " + xml(s.artist) + "</body></html>\n";
	}

	/** The reverse of MGClient.decodeSongUrl: 0-9A-Za-z shifted forward by seed % 26 (1 for 0). */
	private static String shift(String url, int seed) {
		String table = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		int offset = seed % 26 == 0 ? 1 : seed % 26;
		StringBuilder buf = new StringBuilder();
		for (char c : url.toCharArray()) {
			int i = table.indexOf(c);
			buf.append(i == -1 ? c : table.charAt((i + offset) % 62));
		}
		return buf.toString();
	}

	// x?op=12: title is name$$artist$$$$, lowercased by the app
	private String songUrlReply(String title) {
		String[] parts = title.split("\\$\\$", -1);
		StringBuilder buf = new StringBuilder();
		int count = 0;
		for (Song s : mSongs) {
			if (s.name.equalsIgnoreCase(parts[0])
					&& (parts.length < 2 || parts[1].length() == 0 || s.artist.equalsIgnoreCase(parts[1]))) {
				count++;
				buf.append("<url><encode>").append(MP3_URL).append(shift(s.lyricsId + ".mp3", mSertim.incrementAndGet()))
						.append("</encode><decode>").append(s.lyricsId).append(".mp3</decode><type>8</type><lrcid>")
						.append(s.lyricsId).append("</lrcid><flag>1</flag></url>");
			}
		}
		return "<result><count>" + count + "</count>" + buf + "</result>";
	}

	// FeiyeLRCProcessor reads the links of <div id="down">
	private String feiyePage(String artist, String title) {
		StringBuilder buf = new StringBuilder("<html><head><title>LRC</title></head><body>\n<div id=\"down\">\n");
		for (Song s : mSongs) {
			if (title.length() > 0 && s.name.toLowerCase(Locale.US).contains(title.toLowerCase(Locale.US))
					&& s.artist.toLowerCase(Locale.US).contains(artist.toLowerCase(Locale.US))) {
				buf.append("<a href=\"lrc/").append(s.lyricsId).append(".lrc\">").append(xml(s.artist)).append(" - ")
						.append(xml(s.name)).append(".lrc</a>\n");
			}
		}
		return buf.append("</div>\n</body></html>\n").toString();
	}

	// ArtworkDownloader's three look-ups: album, track>album, artist
	private String lfm(String method, String artist, String album, String track) {
		// Only the method, artist, album and track parameters are read, so a call with no api_key,
		// or a wrong one, still gets an answer; the Last.fm web service turns such a call away
		// with an error.
		String open = null, close = null, key = null;
		for (Song s : mSongs) {
			boolean byArtist = artist.length() == 0 || s.artist.equalsIgnoreCase(artist);
			if ("album.getinfo".equals(method) && byArtist && s.album.equalsIgnoreCase(album)) {
				open = "<album><name>" + xml(s.album) + "</name><artist>" + xml(s.artist) + "</artist>";
				close = "</album>";
				key = s.artist + ":" + s.album;
			} else if ("track.getinfo".equals(method) && byArtist && s.name.equalsIgnoreCase(track)) {
				open = "<track><name>" + xml(s.name) + "</name><artist><name>" + xml(s.artist) + "</name></artist>"
						+ "<album position=\"1\"><artist>" + xml(s.artist) + "</artist><title>" + xml(s.album) + "</title>";
				close = "</album></track>";
				key = s.artist + ":" + s.album;
			}
		}
		for (Artist a : mArtists) {
			if ("artist.getinfo".equals(method) && a.name.equalsIgnoreCase(artist)) {
				open = "<artist><name>" + xml(a.name) + "</name>";
				close = "</artist>";
				key = a.name;
			}
		}
		if (open == null) {
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\">\n"
					+ "<error code=\"6\">Not found</error>\n</lfm>\n";
		}
		StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">\n");
		buf.append(open).append('\n');
		// The four image links point at images.example and name the low 24 bits of the key's hash,
		// which png() turns into one flat colour at 16, 32, 64 or 128 pixels square; Last.fm's own
		// answers link to pictures on its own image host.
		for (String size : IMAGE_SIZES) {
			buf.append("<image size=\"").append(size).append("\">").append(IMAGE_URL).append(size).append('/')
					.append(Integer.toHexString(key.hashCode() & 0xffffff)).append(".png</image>\n");
		}
		return buf.append(close).append("\n</lfm>\n").toString();
	}

	private static int imageSize(String name) {
		for (int i = 0; i < IMAGE_SIZES.length; i++) {
			if (IMAGE_SIZES[i].equals(name)) return 16 << i;
		}
		return 0;
	}

	/** An MPEG-1 Layer III stream of silent frames, 40 to 79 of them by the song's lyrics id. */
	private static byte[] mp3(Song s) {
		byte[] data = new byte[frames(s) * FRAME_LENGTH];
		for (int i = 0; i < data.length; i += FRAME_LENGTH) {
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x90;
			data[i + 3] = 0x64;
		}
		return data;
	}

	private static int frames(Song s) {
		return 40 + s.lyricsId % 40;
	}

	/** A size x size PNG of one colour. */
	private static byte[] png(int size, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0); // filter: none
			for (int x = 0; x < size; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(idat);
		z.write(pixels.toByteArray());
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(size);
		d.writeInt(size);
		d.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("us-ascii"));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
