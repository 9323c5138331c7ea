/*
 * Unit tests for the processors in the html package, each fed a GBK-encoded page built inline. The
 * list processors work block by block. process parses the page and exposes the first block,
 * getSongs or getArtists return that block's items, and more moves to the next block, reporting
 * false when none remains. So the call order is process, read, more, read. The song page and lyric
 * page processors expose a single URL, which is null when nothing matches.
 */
package cn.velrovo.musicgo.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers nothing in this version calls, fed the GBK pages they expect. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private static byte[] gbk(String s) {
        // process takes raw bytes, so each page is encoded as GBK, the charset these tests assume
        // the processors decode.
        return s.getBytes(Charset.forName("gbk"));
    }

    @Test
    public void topListTakesNameAndArtistCellsBlockByBlock() {
        TopListProcessor p = new TopListProcessor();
        // The "nav" div before the blocks contributes nothing. In a row, the tdb cell is ignored,
        // the tdc cell gives the name and the tdd cell the artist, whether the text is bare or
        // inside a link.
        p.process(gbk("<html><body><div class=\"nav\">x</div><div class=\"block clearfix\"><table>"
                + "<tr><td class=\"tdb\">1</td><td class=\"tdc\"><a href=\"s?1\">晴天的风</a></td>"
                + "<td class=\"tdd\">林晓雨</td></tr><tr><td class=\"tdc\">夜航船</td><td class=\"tdd\"><a>陈默</a></td></tr>"
                + "</table></div>\n<div class=\"block clearfix\"><table><tr><td class=\"tdc\">1999</td>"
                + "<td class=\"tdd\">周小北</td></tr></table></div></body></html>"));
        List<Song> songs = p.getSongs();
        assertEquals(2, songs.size());
        assertEquals("晴天的风", songs.get(0).name);
        assertEquals("林晓雨", songs.get(0).artist);
        assertEquals("夜航船 陈默", songs.get(1).name + " " + songs.get(1).artist);
        // more returns true and loads the second block. There, numeric text such as "1999" in a
        // tdc cell is kept as a name.
        assertTrue(p.more());
        assertEquals(1, p.getSongs().size());
        assertEquals("1999 周小北", p.getSongs().get(0).name + " " + p.getSongs().get(0).artist);
        assertFalse(p.more());
    }

    @Test
    public void artistsAreFirstLinkOfEachCellOfFirstTableBlockByBlock() {
        ArtistProcessor p = new ArtistProcessor();
        // Only the first link of each cell counts ("more" is skipped), and only the first table of
        // each block. An unquoted href is also read.
        p.process(gbk("<html><body><div class=\"block\"><h3>L</h3><table><tr><td><a href=\"a?1\">林晓雨</a>"
                + "<a href=\"b\">more</a></td><td><a href=a?2>陈默</a></td></tr><tr><td><a>周小北</a></td></tr></table>"
                + "<table><tr><td><a>Ignored</a></td></tr></table></div>\n"
                + "<div class=\"block\"><table><tr><td><a>Min Seo</a></td></tr></table></div></body></html>"));
        assertEquals(Arrays.asList("林晓雨", "陈默", "周小北"), p.getArtists());
        assertTrue(p.more());
        assertEquals(Arrays.asList("Min Seo"), p.getArtists());
        assertFalse(p.more());
    }

    @Test
    public void zhangmenJoinsTheQuotedPartsOfEncurl() {
        ZhangmenProcessor p = new ZhangmenProcessor();
        // The quoted pieces of encurl are concatenated. Variables before it on the page and after
        // it on the line are ignored.
        p.process(gbk("<script>var sertim = 3, t = 0;\nvar encurl = 'http://files.example/mp3/' + '1203401.mp3', u = 0;</script>"));
        assertEquals("http://files.example/mp3/1203401.mp3", p.getUrl());
        ZhangmenProcessor none = new ZhangmenProcessor();
        // A page with no encurl gives a null URL, not an empty string.
        none.process(gbk("<html>晴天的风</html>"));
        assertNull(none.getUrl());
    }

    @Test
    public void feiyeTakesFirstLrcLinkAndResolvesRelativeOne() {
        FeiyeLRCProcessor p = new FeiyeLRCProcessor();
        // Only links inside the div with id "down" count. The .txt link is passed over, the ".LRC"
        // link is accepted despite the upper case, and the first match wins over the later .lrc. A
        // relative href gets the lyrics site's base prefixed.
        p.process(gbk("<html><body><a href=\"x.lrc\">top.lrc</a><div id=\"down\">\n<a href=\"lrc/1.txt\">晴天的风.txt</a>\n"
                + "<a href=\"lrc/1203401.lrc\">林晓雨 - 晴天的风.LRC</a>\n<a href=\"lrc/2.lrc\">b.lrc</a>\n</div></body></html>"));
        assertEquals("http://lrc.feiyes.net/lrc/1203401.lrc", p.getUrl());
        FeiyeLRCProcessor abs = new FeiyeLRCProcessor();
        // An absolute href is returned as it stands.
        abs.process(gbk("<div id=\"down\"><a href=\"http://files.example/9.lrc\">9.lrc</a></div>"));
        assertEquals("http://files.example/9.lrc", abs.getUrl());
        // parsing ends where the div is closed: a later end tag with a space is never reached
        FeiyeLRCProcessor rest = new FeiyeLRCProcessor();
        rest.process(gbk("<div id=\"down\"><a href=\"lrc/3.lrc\">3.lrc</a></div>\n</body >\n</html>"));
        assertEquals("http://lrc.feiyes.net/lrc/3.lrc", rest.getUrl());
    }

    @Test
    public void mp3ListJoinsHighlightedWordsAndFallsBackToEighthSize() {
        MP3ListProcessor p = new MP3ListProcessor();
        // The highlighted em words join with one space. The seventh cell is empty, so the size
        // comes from the eighth.
        p.process(gbk("<html><body><table class=\"table-song-list\"><tbody><tr><th>Song</th></tr>"
                + "<tr><td class=\"second\"><a href=\"http://h/song/6630042.html\"><em>Paper</em><em>Boats</em></a></td>"
                + "<td class=\"third\"><span><a>Northern Lane</a></span></td><td class=\"fourth\"><span>Harbour</span></td>"
                + "<td class=\"seventh\"><span></span></td><td class=\"eighth\"><span>3.2 M</span></td></tr>"
                + "</tbody></table></body></html>"));
        assertEquals(1, p.getSongs().size());
        Song s = p.getSongs().get(0);
        assertEquals("Paper Boats|Northern Lane|Harbour|3.2 M|http://h/song/6630042.html",
                s.name + "|" + s.artist + "|" + s.album + "|" + s.sizeString + "|" + s.zhangmenUrl);
        // a row laid out over lines (text before the first element), then a link without href
        MP3ListProcessor lines = new MP3ListProcessor();
        // Newlines inside the row are tolerated, and the ems separated by a space still give "Long
        // Way". With no eighth cell, the size comes from the seventh.
        lines.process(gbk("<table class=\"table-song-list\"><tbody>\n<tr>\n<td class=\"second\"><a href=\"http://h/song/6630043.html\">\n"
                + "<em>Long</em> <em>Way</em></a></td>\n<td class=\"third\"><span>\n<a>Northern Lane</a></span></td>\n"
                + "<td class=\"fourth\"><span>Harbour</span></td>\n<td class=\"seventh\"><span>2.0 M</span></td>\n</tr>\n"
                + "<tr><td class=\"second\"><a><em>Quiet Avenue</em></a></td><td class=\"third\"><span>Emma Grey</span></td>"
                + "<td class=\"fourth\"><span>Quiet Avenue</span></td><td class=\"seventh\"><span>1.9 M</span></td></tr></tbody></table>"));
        assertEquals(2, lines.getSongs().size());
        s = lines.getSongs().get(0);
        assertEquals("Long Way|Northern Lane|Harbour|2.0 M|http://h/song/6630043.html",
                s.name + "|" + s.artist + "|" + s.album + "|" + s.sizeString + "|" + s.zhangmenUrl);
        s = lines.getSongs().get(1);
        // The second row's link has no href, so its page URL is an empty string rather than null
        // (a null would print "null").
        assertEquals("Quiet Avenue|Emma Grey||", s.name + "|" + s.artist + "|" + s.zhangmenUrl + "|");
    }
}
