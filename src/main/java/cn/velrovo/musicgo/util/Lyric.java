package cn.velrovo.musicgo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * LRC parser. Each "[mm:ss.xx]" tag of a line gives one entry, and the entries are kept in
 * time order. [offset:N] is in milliseconds; a positive offset shows the lines earlier.
 */
public class Lyric {

    private static class Entry {
        int time;
        String text;
    }

    private List<Entry> mEntries = new ArrayList<Entry>();
    private int mOffset = 0;
    private int mCurrentIndex = -1;

    public Lyric(byte[] data) {
        this(data, Utilities.detectEncoding(data));
    }

    public Lyric(byte[] data, String charset) {
        parse(Utilities.getString(data, charset));
    }

    private void parse(String lyrics) {
        String[] lines = lyrics.split("\r\n|\r|\n");
        for (String line : lines) {
            line = line.trim();
            // A UTF-8 BOM may lead the file, or a line once the file has been rewritten.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1).trim();
            }
            List<Integer> times = new ArrayList<Integer>();
            int pos = 0;
            while (pos < line.length() && line.charAt(pos) == '[') {
                int end = line.indexOf(']', pos);
                if (end == -1) {
                    break;
                }
                String tag = line.substring(pos + 1, end).trim();
                if (tag.startsWith("offset:")) {
                    mOffset = Utilities.getInt(tag.substring(7));
                } else {
                    int time = parseTime(tag);
                    if (time >= 0) {
                        times.add(time);
                    }
                }
                pos = end + 1;
            }
            String text = line.substring(pos).trim();
            for (int time : times) {
                Entry e = new Entry();
                e.time = time;
                e.text = text;
                mEntries.add(e);
            }
        }
        // A stable sort keeps lines of the same time in file order.
        Collections.sort(mEntries, new Comparator<Entry>() {
            @Override
            public int compare(Entry e1, Entry e2) {
                return e1.time < e2.time ? -1 : (e1.time == e2.time ? 0 : 1);
            }
        });
    }

    /** "mm:ss", "mm:ss.xx" or "mm:ss.xxx" in milliseconds, -1 when tag is no time. */
    private static int parseTime(String tag) {
        int colon = tag.indexOf(':');
        if (colon <= 0) {
            return -1;
        }
        String min = tag.substring(0, colon);
        String sec = tag.substring(colon + 1);
        String frac = "";
        int dot = sec.indexOf('.');
        if (dot == -1) {
            dot = sec.indexOf(':');
        }
        if (dot != -1) {
            frac = sec.substring(dot + 1);
            sec = sec.substring(0, dot);
        }
        if (!isDigits(min) || !isDigits(sec) || (frac.length() > 0 && !isDigits(frac))) {
            return -1;
        }
        int time = (Integer.parseInt(min) * 60 + Integer.parseInt(sec)) * 1000;
        if (frac.length() > 0) {
            // The fraction of a second: ".5" 500, ".45" 450, ".456" 456.
            time += (int) (Double.parseDouble("0." + frac) * 1000 + 0.5);
        }
        return time;
    }

    private static boolean isDigits(String s) {
        if (s.length() == 0 || s.length() > 6) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLineCount() {
        return mEntries.size();
    }

    /** Makes the current line the last one whose time, less the offset, is not after ms. */
    public void seekByTime(long ms) {
        int index = -1;
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).time - mOffset <= ms) {
                index = i;
            } else {
                break;
            }
        }
        mCurrentIndex = index;
    }

    /** The current line's text, null before the first line. */
    public String getCurrentLine() {
        return mCurrentIndex < 0 ? null : mEntries.get(mCurrentIndex).text;
    }
}
