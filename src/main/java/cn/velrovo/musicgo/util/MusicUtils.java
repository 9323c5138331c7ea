package cn.velrovo.musicgo.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;

import cn.velrovo.musicgo.R;
import cn.velrovo.musicgo.Track;

import org.farng.mp3.id3.AbstractFrameBodyTextInformation;
import org.farng.mp3.id3.ID3v2_3Frame;
import org.farng.mp3.object.ObjectNumberHashMap;
import org.farng.mp3.object.ObjectStringSizeTerminated;

public class MusicUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** The number of music rows in the external audio MediaStore, 0 when the query fails. */
    public static int getMusicCount(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media._ID },
                    MediaStore.Audio.Media.IS_MUSIC + "=?",
                    new String[] { "1" },
                    null);
            return c == null ? 0 : c.getCount();
        } catch (Exception e) {
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The album art MediaStore has for the album, or else for the track; null when none. */
    public static Bitmap getArtwork(Context context, long trackId, long albumId) {
        Uri uri;
        if (albumId > 0) {
            uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        } else if (trackId > 0) {
            uri = Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
        } else {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Bitmap getDefaultArtwork(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_mp_unknown);
    }

    /**
     * Saves the lyrics as UTF-8 in the lyrics folder, named as DownloadService names downloaded
     * lyrics. Returns the file's path, null on failure.
     */
    public static String saveLyrics(Context context, String lyrics, Track track) {
        File file = new File(PrefUtil.getLyricsFolder(context), getLyricsFileName(track));
        if (Utilities.saveFile(Utilities.getUTF8Bytes(lyrics), file, true)) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * The track's file in the lyrics folder if it exists, else for a local track the .lrc
     * beside the track's file with the same base name, else null.
     */
    public static File tryFindLocalLyricsFile(Context context, Track track) {
        File file = new File(PrefUtil.getLyricsFolder(context), getLyricsFileName(track));
        if (file.exists()) {
            return file;
        }
        String path = getLocalPath(context, track.url);
        if (!TextUtils.isEmpty(path)) {
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            String base = dot > slash ? path.substring(0, dot) : path;
            file = new File(base + ".lrc");
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * For a track whose url is a file path or a content: URI, fills name, artist, album, id
     * and album id from MediaStore. True when anything changed.
     */
    public static boolean loadLocalTrackInfo(Context context, Track track) {
        if (TextUtils.isEmpty(track.url) || track.url.toLowerCase().startsWith("http://")) {
            return false;
        }
        String[] cols = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
        };
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        boolean changed = false;
        try {
            if (track.url.startsWith("content:")) {
                c = cr.query(Uri.parse(track.url), cols, null, null, null);
            } else {
                c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                        MediaStore.Audio.Media.DATA + "=?", new String[] { track.url }, null);
            }
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                String artist = c.getString(2);
                String album = c.getString(3);
                long albumId = c.getLong(4);
                changed = id != track.id || albumId != track.albumId
                        || !TextUtils.equals(name, track.name)
                        || !TextUtils.equals(artist, track.artist)
                        || !TextUtils.equals(album, track.album);
                track.id = id;
                track.name = name;
                track.artist = artist;
                track.album = album;
                track.albumId = albumId;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return changed;
    }

    // "<artist> - <name>.lrc", or "<name>.lrc" without an artist, as DownloadService names it.
    private static String getLyricsFileName(Track track) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(track.artist)) {
            sb.append(track.artist).append(" - ");
        }
        sb.append(track.name).append(".lrc");
        return sb.toString();
    }

    // The file path of a local track's url (a path or a content: URI), null for a remote one.
    private static String getLocalPath(Context context, String url) {
        if (TextUtils.isEmpty(url) || url.toLowerCase().startsWith("http://")) {
            return null;
        }
        if (!url.startsWith("content:")) {
            return url;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Uri.parse(url),
                    new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * An ID3v2.3 text frame ("TIT2", "TPE1", "TALB") holding the trimmed text, as the ID3v2_3
     * setters make it, but sized by the bytes it writes: jid3lib counts the text's chars, which
     * cuts a non-ASCII text and the frames after it.
     */
    public static ID3v2_3Frame createTextFrame(final String frameId, String text) {
        return new ID3v2_3Frame(new AbstractFrameBodyTextInformation((byte) 0, text.trim()) {
            public String getIdentifier() {
                return frameId;
            }

            protected void setupObjectList() {
                appendToObjectList(new ObjectNumberHashMap(ObjectNumberHashMap.TEXT_ENCODING, 1));
                appendToObjectList(new ObjectStringSizeTerminated("Text") {
                    public int getSize() {
                        return writeString() != null ? writeString().getBytes().length : 0;
                    }
                });
            }
        });
    }
}
