/*
 * Fetches lyrics for an artist and title in two HTTP steps. The first gets a search page, from
 * which FeiyeLRCProcessor extracts a lyric file URL; the second gets that file and decodes it with
 * a detected encoding. If the first search yields no lyrics, both steps run again with the title
 * alone. One client serves every request of a call and is shut down at the end; any exception is
 * logged and gives null.
 */
package cn.velrovo.musicgo.util;

import android.text.TextUtils;
import android.util.Log;

import cn.velrovo.musicgo.html.FeiyeLRCProcessor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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

public class FeiyeLyrics
{
	/**
	 * Uses HTTP/1.1 with UTF-8, no Expect: 100-continue, and 18-second connect and read timeouts;
	 * a proxy is set only off Wi-Fi when NetworkWatcher reports a non-null one.
	 */
	private static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);

		HttpConnectionParams.setConnectionTimeout(params, 18000);
		HttpConnectionParams.setSoTimeout(params, 18000);

		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		if(!NetworkWatcher.isWifiConnected() 
				&& NetworkWatcher.hasProxy())
		{
			HttpHost proxy = NetworkWatcher.getProxy();
			if(proxy != null)
			{
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
		return httpClient;
	}
	/**
	 * Reads the whole body in 2048-byte chunks: the first pass writes zero bytes because readLen
	 * starts at 0, and the loop stops when read returns -1. Any exception gives null.
	 */
	private static byte[] getBodyAsBytes(HttpEntity entity)
	{
		byte[] result = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			InputStream ins = entity.getContent();
			int readLen = 0;
			while(readLen != -1)
			{
				bos.write(buffer, 0, readLen);
				readLen = ins.read(buffer);
			}
			result = bos.toByteArray();
		}
		catch(Exception e)
		{}
		return result;
	}
	
	/**
	 * The value percent-encoded in GBK, so a '&', '#' or '=' in it stays inside its parameter.
	 */
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(value, "gbk");
		}
		catch(UnsupportedEncodingException e)
		{
			// Without GBK support the value is sent unencoded.
			return value;
		}
	}
	
	public static String searchLyrics(String artist, String name)
	{
		String lyrics = null;
		
		StringBuilder buf = new StringBuilder();
		buf.append("http://lrc.feiyes.net/?ar=");
		// A null or empty artist or title leaves its parameter empty.
		if(!TextUtils.isEmpty(artist))
			buf.append(encodeParam(artist));
		buf.append("&al=&ti=");
		if(!TextUtils.isEmpty(name))
			buf.append(encodeParam(name));
		buf.append("&x=0&y=0&f=1");
		
		String lyricsUrl = buf.toString(); 
		DefaultHttpClient client = createHttpClient();
		try
		{
			
			// Artist and title were appended encoded; escaping the whole URL keeps their escapes.
			HttpGet method = new HttpGet(Utilities.escapeUrl(lyricsUrl));
			HttpResponse response = client.execute(method);
			// Any status below 300 counts as success; otherwise no body is read and lyrics stay
			// null.
			if(response.getStatusLine().getStatusCode() < 300)
			{
				byte[] data = getBodyAsBytes(response.getEntity());
				FeiyeLRCProcessor p = new FeiyeLRCProcessor();
				p.process(data);
				String url = p.getUrl();
				
				if(!TextUtils.isEmpty(url))
				{
					method = new HttpGet(Utilities.escapeUrl(url));
					response = client.execute(method);
					if(response.getStatusLine().getStatusCode() < 300)
					{
						data = getBodyAsBytes(response.getEntity());
						if(data != null)
						{
							// The lyric file's encoding is detected from its bytes rather than
							// taken as GBK.
							String encoding = Utilities.detectEncoding(data);
							lyrics = Utilities.getString(data, encoding);
						}
					}
				}
			}
			// retry by title only
			if(TextUtils.isEmpty(lyrics))
			{
				buf = new StringBuilder();
				buf.append("http://lrc.feiyes.net/?ar=&al=&ti=");
				if(!TextUtils.isEmpty(name))
					buf.append(encodeParam(name));
				buf.append("&x=0&y=0&f=1");
				
				lyricsUrl = buf.toString(); 
				
				method = new HttpGet(Utilities.escapeUrl(lyricsUrl));
				response = client.execute(method);
				if(response.getStatusLine().getStatusCode() < 300)
				{
					byte[] data = getBodyAsBytes(response.getEntity());
					FeiyeLRCProcessor p = new FeiyeLRCProcessor();
					p.process(data);
					String url = p.getUrl();
					
					if(!TextUtils.isEmpty(url))
					{
						method = new HttpGet(Utilities.escapeUrl(url));
						response = client.execute(method);
						if(response.getStatusLine().getStatusCode() < 300)
						{
							data = getBodyAsBytes(response.getEntity());
							if(data != null)
							{
								String encoding = Utilities.detectEncoding(data);
								lyrics = Utilities.getString(data, encoding);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.w("MusicGo", "Failed to get lyrics from feiye: " + e);
		}
		finally
		{
			// Runs on success and failure alike, and a new client is created for each search.
			client.getConnectionManager().shutdown();
		}
		return lyrics;
	}
}
