/*
 * Walks an HtmlNode tree depth first and calls the callback on each node whose path matches a
 * registered pattern. A path is a chain of name.index pairs; the index counts earlier same-named
 * siblings, and text nodes are named "text". Patterns must be added before walk.
 */
package cn.velrovo.musicgo.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtmlNodeWalker {
	
	public static interface Callback {
		public void performAction(String path, HtmlNode node);
	}
	
	private Callback mCallback;
	private HtmlNode mRoot;
	private List<String> mPaths;
	private StringBuilder mBuf;
	private long mCallbackTime;
	
	public HtmlNodeWalker(HtmlNode root, Callback callback) {
		mRoot = root;
		mCallback = callback;
		mPaths = new ArrayList<String>();
		mBuf = new StringBuilder();
	}
	
	/**
	 * Returns the first pattern, in insertion order, that has the same segment count and whose
	 * non-"*" segments equal the path's; tr.* matches tr.3 but not tr.3.td.0.
	 */
	public String match(String path) {
		for (String p : mPaths) {
			String[] srcParts = p.split("\\.");
			String[] dstParts = path.split("\\.");
			if (srcParts.length == dstParts.length) {
				int i = 0;
				boolean match = true;
				int count = srcParts.length;
				for (; i < count; i++) {
					String part1 = srcParts[i]; 
					if ("*".equals(part1)) {
						continue;
					}
					String part2 = dstParts[i]; 
					if (!part1.equals(part2)) {
						match = false;
						break;
					}
				}
				if (match) {
					return p;
				}
			}
		}
		return null;
	}
	
	public void walk() {
		mBuf.setLength(0);
		mBuf.append(mRoot.getName()).append(".0");
		// The map counts names among the root's children; each child gets a fresh map for its own
		// children.
		deepFirstWalk(mRoot, mBuf.toString(), new HashMap<String, Integer>());
	}
	
	public void deepFirstWalk(HtmlNode node, String path,
			Map<String, Integer> indexMap) {
		if (mCallback != null) {
			String matchedPath = match(path);
			if (matchedPath != null) {
				mCallback.performAction(matchedPath, node);
			}
		}
		
		if (node.getChildren() != null) {
			for (HtmlNode child : node.getChildren()) {
				String name;
				if (child.getName() == null) {
					name = "text";
				} else {
					name = child.getName();
				}
				Integer index = indexMap.get(name);
				if (index == null) {
					index = 0;
					indexMap.put(name, index);
				} else {
					// Siblings td, text, td get the paths td.0, text.0 and td.1.
					indexMap.put(name, ++index);
				}
				mBuf.setLength(0);
				mBuf.append(path).append('.').append(name).append('.')
					.append(index);
				// The child's path is copied into a String before recursing, so deeper calls can
				// reset the shared mBuf.
				deepFirstWalk(child, mBuf.toString(),
						new HashMap<String, Integer>());
			}
		} 
	}
	
	public void addPath(String path) {
		mPaths.add(path);
	}
	
}
