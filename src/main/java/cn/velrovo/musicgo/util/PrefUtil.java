/*
 * Wraps the default SharedPreferences with typed getters and setters keyed by the P_ constants. It
 * also resolves the download, lyrics and artwork folders, each falling back to a fixed folder
 * under external storage when no path is saved. An int can also be stored as an encrypted string
 * through Utilities. Every setter commits its single change at once.
 */
package cn.velrovo.musicgo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefUtil {
    public static final String P_ARTWORK_FOLDER = "pref.artwork.folder";
    public static final String P_ALBUM_ART_PLAYLIST = "pref.album.art.playlist";
    public static final String P_DOWNLOAD_FOLDER = "pref.download.folder";
    public static final String P_LYRICS_FOLDER = "pref.lyrics.folder";
    public static final String P_LAST_FILE_PATH = "pref.last.file.path";
    public static final String P_STOP_WHEN_EXIT = "pref.stop.when.exit";
    public static final String P_FILE_MANAGER_MODE = "pref.file.manager.mode";
    public static final String P_SCREEN_ON_IN_PLAYER = "pref.screen.on.in.player";
    public static final String P_LAST_UPDATE_CHECKING_TIME = "pref.last.update.checking.time";
    public static final String P_REPEAT_MODE = "pref.repeat.mode";
    public static final String P_SHUFFLE_MODE = "pref.shuffle.mode";
    public static final String P_AUTO_STOP_MINUTES = "pref.auto.stop.minutes";
    public static final String P_USE_VOLUMN_BUTTON = "pref.use.volumn.button";
    public static final String P_TOTAL_DOWNLOAD = "pref.total.download";
    public static final String P_TOTAL_PLAYED = "pref.total.played";
    public static final String P_MINIMUM_SIZE = "pref.minimum.size";
    public static final String P_NUM_WEEKS = "numweeks";


    /**
     * Both a missing value and an empty string fall back to the default path.
     * Utilities.appendPathComponent builds that path from the external storage root and a fixed
     * relative folder, so a saved empty path can never turn off the default.
     */
    public static String getDownloadFolder(Context ctx) {
        String path = getStringPref(ctx, P_DOWNLOAD_FOLDER, null);
        if (TextUtils.isEmpty(path)) {
            String root = Environment
                    .getExternalStorageDirectory()
                    .getAbsolutePath();
            path = Utilities.appendPathComponent(
                    root,
                    "ExampleVendor/MusicGo/MP3/");
        }

        return path;
    }

    /**
     * Same fallback rule as getDownloadFolder, with the Lyrics subfolder.
     */
    public static String getLyricsFolder(Context ctx) {
        String path = getStringPref(ctx, P_LYRICS_FOLDER, null);
        if (TextUtils.isEmpty(path)) {
            String root = Environment
                    .getExternalStorageDirectory()
                    .getAbsolutePath();
            path = Utilities.appendPathComponent(
                    root, "ExampleVendor/MusicGo/Lyrics/");
        }

        return path;
    }

    /**
     * Same fallback rule as getDownloadFolder, with the Artworks subfolder.
     */
    public static String getArtworkFolder(Context ctx) {
        String path = getStringPref(ctx, P_ARTWORK_FOLDER, null);
        if (TextUtils.isEmpty(path)) {
            String root = Environment
                    .getExternalStorageDirectory()
                    .getAbsolutePath();
            path = Utilities.appendPathComponent(
                    root, "ExampleVendor/MusicGo/Artworks/");
        }

        return path;
    }

    public static long getLongPref(Context ctx, String name, long def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getLong(name, def);
    }

    public static void setLongPref(Context ctx, String name, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(name, value);
        // commit() writes synchronously on the calling thread. Its boolean result is not checked.
        edit.commit();
    }

    public static int getIntPref(Context ctx, String name, int def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt(name, def);
    }

    public static void setIntPref(Context ctx, String name, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        ed.commit();
    }

    /**
     * Reads the value as a string, passing an empty string when the key is absent. It decrypts
     * that with the preference name as the last argument and parses the plaintext via
     * Utilities.getInt. Keys written by setEncryptedIntPref hold strings, so reading them with
     * getIntPref would fail with a type mismatch.
     */
    public static int getEncrytedIntPref(Context ctx, String name, int def) {
        String encrypted = getStringPref(ctx, name, "");
        String val = Utilities.decrypt(null, encrypted, name);
        return Utilities.getInt(val);
    }

    /**
     * The int is turned into its decimal text, encrypted with the preference name, converted to a
     * UTF-8 string and saved as a string preference. That name must match the one given to
     * getEncrytedIntPref later.
     */
    public static void setEncryptedIntPref(Context ctx, String name, int value) {
        String val = String.valueOf(value);
        String encrypted = Utilities.getUTF8String(Utilities.encrypt(null, val, name));
        setStringPref(ctx, name, encrypted);
    }

    /**
     * Returns def only when the key is absent; a stored empty string is returned as is.
     */
    public static String getStringPref(Context ctx, String name, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(name, def);
    }

    public static void setStringPref(Context ctx, String name, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(name, value);
        ed.commit();
    }

    public static boolean getBoolPref(Context ctx, String name, boolean def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(name, def);
    }

    public static void setBoolPref(Context ctx, String name, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(name, value);
        ed.commit();
    }
}
