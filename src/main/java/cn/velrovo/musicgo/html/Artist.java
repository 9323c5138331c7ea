/*
 * Pairs an artist name with a URL string.
 */
package cn.velrovo.musicgo.html;

public class Artist {

	public String name;
	
	public String url;
	
}
