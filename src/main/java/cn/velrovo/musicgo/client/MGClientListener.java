/*
 * Receives the results of client operations, each tagged with the opId string of the request that
 * produced it. A failure of any operation arrives through clientDidFailWithError, whose MGError
 * carries an MGConst.C_* command code. Most success callbacks pass the raw bytes of a fetched
 * page, while the song URL and word suggestion callbacks pass values already extracted.
 */
package cn.velrovo.musicgo.client;

import java.util.List;

public interface MGClientListener {

	public void clientDidFailWithError(MGError error);
	
	public void clientDidGetNewTop100(String opId, byte[] html);
	
	public void clientDidGetTop200Artist(String opId, byte[] html);
	
	public void clientDidGetSongCategories(String opId, byte[] html);
	
	public void clientDidGetSongSubCategories(String opId, byte[] html);
	
	public void clientDidGetTop500(String opId, byte[] html);
	
	public void clientDidGetJapanKoreanArtist(String opId, byte[] html);
	
	public void clientDidGetEuropeUSArtist(String opId, byte[] html);
	
	public void clientDidGetSongOfCategory(String opId, byte[] html);
	
	public void clientDidGetSongOfIndex(String opId, byte[] html);
	
	public void clientDidGetArtistOfIndex(String opId, byte[] html);
	
	public void clientDidSearchMp3(String opId, byte[] html);
	
	public void clientDidGetSongOfArtist(String opId, byte[] html);
	
	public void clientDidGetSongUrl(String opId, String url);

	public void clientDidGetWordSuggestion(String opId, List<String> wordSuggesions);

	public void clientDidGetSongUrlAndLyricsId(String opId, byte[] html);
	
}
