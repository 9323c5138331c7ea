/*
 * Checks the util behaviour other code relies on, under Robolectric. It covers LRC parsing with an
 * offset tag and several time tags on one line, UTF-8 (with or without BOM) versus GBK detection,
 * and per-charset URL escaping that keeps URL structure and existing escapes. It also covers the
 * encrypted integer preference falling back to its default once the stored text is altered, and
 * path splitting relative to external storage. Each test builds its own input and reads results
 * back through the same public methods.
 */
package cn.velrovo.musicgo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The util rules the app rests on: lyrics timing, URL escaping, encodings, counters, paths. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private static final Charset GBK = Charset.forName("gbk");
    private static final Charset UTF8 = Charset.forName("utf-8");

    @Test
    public void lyricEntriesInTimeOrderShiftedEarlierByPositiveOffset() {
        // Two tags on one line give "A" at 1000 and 3000 ms and "B" sits at 2500, so three timed
        // entries are expected; the ti and offset tags are not counted, and both \r\n and \n line
        // ends must parse.
        Lyric lyric = new Lyric("[ti:x]\n[offset:500]\n[00:03.00][00:01.00]A\r\n[00:02.50]B\n".getBytes(UTF8), "utf-8");
        assertEquals(500, lyric.getOffset());
        assertEquals(3, lyric.getLineCount());
        // A positive offset of 500 moves every entry 500 ms earlier: A to 500, B to 2000, the
        // second A to 2500. So at 499 no line has started yet and the current line is null.
        lyric.seekByTime(499);
        assertNull(lyric.getCurrentLine());
        lyric.seekByTime(500);
        assertEquals("A", lyric.getCurrentLine());
        lyric.seekByTime(2000);
        assertEquals("B", lyric.getCurrentLine());
        lyric.seekByTime(2500);
        assertEquals("A", lyric.getCurrentLine());
    }

    @Test
    public void encodingDetectedAsUtf8WithOrWithoutBomElseGbk() {
        // The same text in three byte forms: plain UTF-8, UTF-8 behind the three-byte BOM EF BB
        // BF, and GBK.
        byte[] plain = "[00:01.00]晴天".getBytes(UTF8);
        byte[] bom = new byte[plain.length + 3];
        bom[0] = (byte) 0xEF;
        bom[1] = (byte) 0xBB;
        bom[2] = (byte) 0xBF;
        System.arraycopy(plain, 0, bom, 3, plain.length);
        byte[] gbk = "[00:01.00]晴天".getBytes(GBK);
        assertEquals("utf-8", Utilities.detectEncoding(plain));
        assertEquals("utf-8", Utilities.detectEncoding(bom));
        assertEquals("gbk", Utilities.detectEncoding(gbk));
        // The one-argument constructor must detect the encoding itself, and in the BOM case still
        // read the time tag that follows the BOM.
        for (byte[] data : new byte[][] {bom, gbk}) {
            Lyric lyric = new Lyric(data);
            lyric.seekByTime(1000);
            assertEquals("晴天", lyric.getCurrentLine());
        }
    }

    @Test
    public void escapeUrlEncodesInCharsetAndKeepsStructureAndEscapes() {
        // With no charset given, the test expects GBK bytes for the Chinese words and %20 for the
        // space, while ? = & - # and the host stay as they are.
        assertEquals("http://mp3.baidu.com/m?word=%C7%E7%CC%EC%20%B7%E7&lm=-1#top",
                Utilities.escapeUrl("http://mp3.baidu.com/m?word=晴天 风&lm=-1#top"));
        assertEquals("http://h/static/artistsong_%E6%9E%97%E6%99%93%E9%9B%A8",
                Utilities.escapeUrl("http://h/static/artistsong_林晓雨", "utf-8"));
        // Input that is already escaped must come back unchanged: %20, + and the cut-off %E6%9E
        // are all left alone.
        String escaped = "http://h/p?a=x%20y+z&b=%E6%9E";
        assertEquals(escaped, Utilities.escapeUrl(escaped, "utf-8"));
        // Quote and braces are escaped, and so is a % with no hex digits after it, as %25.
        assertEquals("http://h/%22%7B%7D%25", Utilities.escapeUrl("http://h/\"{}%"));
    }

    @Test
    public void encryptedCounterRoundTripsAndDamageGivesDefault() {
        Context ctx = RuntimeEnvironment.getApplication();
        String key = PrefUtil.P_TOTAL_DOWNLOAD;
        // Before any write, the given default 0 comes back.
        assertEquals(0, PrefUtil.getEncrytedIntPref(ctx, key, 0));
        PrefUtil.setEncryptedIntPref(ctx, key, 42);
        assertEquals(42, PrefUtil.getEncrytedIntPref(ctx, key, 0));
        String stored = PrefUtil.getStringPref(ctx, key, null);
        // The stored text must not be the plain number, and decrypting it with P_TOTAL_PLAYED as
        // the third argument gives an empty string instead of 42.
        assertNotEquals("42", stored);
        assertEquals("", Utilities.decrypt(null, stored, PrefUtil.P_TOTAL_PLAYED));
        int mid = stored.length() / 2;
        // Changing one middle character ('0' to '1', any other to '0') must make the read fall
        // back to the default 0. So must dropping the first two characters, below.
        char flipped = stored.charAt(mid) == '0' ? '1' : '0';
        PrefUtil.setStringPref(ctx, key, stored.substring(0, mid) + flipped + stored.substring(mid + 1));
        assertEquals(0, PrefUtil.getEncrytedIntPref(ctx, key, 0));
        PrefUtil.setStringPref(ctx, key, stored.substring(2));
        assertEquals(0, PrefUtil.getEncrytedIntPref(ctx, key, 0));
    }

    @Test
    public void pathStackClimbsToRootAndHeaderIsRelative() {
        Context ctx = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "Music/Pop");
        // Components run from the deepest folder up and end with "/" standing for the storage
        // root; the root alone gives just "/".
        assertEquals(Arrays.asList("Pop", "Music", "/"), Utilities.getPathComponents(dir, root));
        assertEquals(Arrays.asList("/"), Utilities.getPathComponents(root, root));
        // A trailing slash on the root string must not matter: both calls give a path that starts
        // with "/", and the root itself gives "/".
        assertEquals("/Music/Pop", Utilities.getRelativePath(ctx, root.getAbsolutePath() + "/", dir));
        assertEquals("/", Utilities.getRelativePath(ctx, root.getAbsolutePath(), root));
    }
}
