package cn.velrovo.musicgo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.velrovo.musicgo.util.Utilities;

import java.io.Serializable;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One playlist entry: a local file (id and albumId from MediaStore) or an online song whose url
 * is resolved from zhangmenUrl when it is played.
 */
public class Track implements Parcelable, Serializable {
	private static final long serialVersionUID = -6170514470722036182L;

	public long id;
	public long albumId;
	public String name;
	public String artist;
	public String album;
	public String url;
	public String zhangmenUrl;
	public String lyricsLocalPath;
	public int lyricsId;
	public boolean urlResolved;
	public boolean failed;
	
	public Track() {
	}
	
	/**
	 * An online track; its url is still unresolved.
	 */
	public Track(String name, String zhangmenUrl, String artist, String album, int lyricsId, long id, long albumId) {
		this.name = name;
		this.zhangmenUrl = zhangmenUrl;
		this.artist = artist;
		this.album = album;
		this.lyricsId = lyricsId;
		this.id = id;
		this.albumId = albumId;
	}
	
	/**
	 * The name ArtworkDownloader saves this track's artwork under: md5 hex of
	 * "rawName:name:artist:album", rawName being the file name of a local url, else null.
	 */
	public String getLocalArtworkFileName() {
		String rawName = null;
		if (url != null && !url.startsWith("http://") && !url.startsWith("content://")) {
			rawName = Utilities.lastPathComponent(url);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(rawName)
		.append(':').append(name)
		.append(':').append(artist)
		.append(':').append(album);
		return DigestUtils.md5Hex(sb.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(albumId);
		dest.writeString(name);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(url);
		dest.writeString(zhangmenUrl);
		dest.writeString(lyricsLocalPath);
		dest.writeInt(lyricsId);
		dest.writeInt(urlResolved ? 1 : 0);
		dest.writeInt(failed ? 1 : 0);
	}
	
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel source) {
			Track track = new Track();
			track.id = source.readLong();
			track.albumId = source.readLong();
			track.name = source.readString();
			track.artist = source.readString();
			track.album = source.readString();
			track.url = source.readString();
			track.zhangmenUrl = source.readString();
			track.lyricsLocalPath = source.readString();
			track.lyricsId = source.readInt();
			track.urlResolved = source.readInt() != 0;
			track.failed = source.readInt() != 0;
			return track;
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
	
}
