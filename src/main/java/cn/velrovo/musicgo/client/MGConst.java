/*
 * Holds the integer and string constants shared by the client: C_* codes name each client
 * operation, LC_* codes are local codes for top lists and ranges, and KEY_* strings are short
 * keys.
 */
package cn.velrovo.musicgo.client;

public class MGConst {
	
	/**
	 * The command codes stored in MGError.command; each value is distinct, from 0 to 14.
	 */
	public static final int C_GET_NEW_TOP_100 = 0; 
	public static final int C_GET_TOP_500 = 1;
	public static final int C_GET_WORD_SUGGESTION = 2;
	public static final int C_GET_SONG_OF_INDEX = 3;
	public static final int C_GET_SONG_OF_CATEGORY = 4;
	public static final int C_GET_SONG_URL = 5;
	public static final int C_GET_TOP_200_ARTIST = 6;
	public static final int C_GET_JAPAN_KOREAN_ARTIST = 7;
	public static final int C_GET_EUROPE_US_ARTIST = 8;
	public static final int C_GET_ARTIST_OF_INDEX = 9;
	public static final int C_SEARCH_MP3 = 10;
	public static final int C_GET_SONG_OF_ARTIST = 11;
	public static final int C_GET_SONG_URL_AND_LYRICS_ID = 12;
	public static final int C_GET_SONG_CATEGORIES = 13;
	public static final int C_GET_SONG_SUB_CATEGORIES = 14;
	
	// local codes for top list
	public static final int LC_TOP_100_NEW = 0; 
	public static final int LC_TOP_500_SONG = 1;
	public static final int LC_TOP_200_ARTIST = 2;
	public static final int LC_JAPAN_KOREAN_ARTIST = 3;
	public static final int LC_EUROPE_US_ARTIST = 4;
	
	/**
	 * Starting values of local code ranges, so the category range spans 1000 codes before the song
	 * index range and the song index range spans 8000 codes before the artist index range.
	 */
	public static final int LC_SONG_CATEGORY_START = 1000;
	public static final int LC_SONG_INDEX_START = 2000;
	public static final int LC_ARTIST_INDEX_START = 10000;
	
	/**
	 * Single and two-letter keys; each is compared by its string value, so two keys with the same
	 * string are interchangeable.
	 */
	public static final String KEY_ALBUM = "a";
	public static final String KEY_LYRICS_ID = "l";
	public static final String KEY_URL = "u";
	public static final String KEY_EXTRA_URL = "g";
	public static final String KEY_NAME = "n";
	public static final String KEY_ARTIST = "s";
	
	public static final String KEY_SONG_LIST = "sl";
	public static final String KEY_ARTIST_LIST = "al";
	public static final String KEY_CATEGORY_LIST = "sl";
	
}
