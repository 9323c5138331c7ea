/*
 * Holds one node of a parsed HTML tree: either an element with a name, attributes and children, or
 * a text node whose name is null and whose raw field holds the text. Children and attributes are
 * created on first append, so both getters may return null. rawPlainContent flattens a subtree to
 * text and caches it, and buildDescription prints the tree as indented tags.
 */
package cn.velrovo.musicgo.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtmlNode {
	
	private String mName;
	private String mRaw;
	private String mRawPlainContent;
	private List<HtmlNode> mChildren;
	private Map<String, String> mAttributes;
	
	public void appendChild(HtmlNode node) {
		if (mChildren == null) {
			mChildren = new ArrayList<HtmlNode>();
		}
		mChildren.add(node);
	}
	
	public List<HtmlNode> getChildren() {
		return mChildren;
	}
	
	public HtmlNode getChild(int index) {
		// Returns null only when there are no children; an index outside the list throws.
		return mChildren == null? null : mChildren.get(index);
	}
	
	public HtmlNode firstChildWithName(String name) {
		if (mChildren != null){
			for (HtmlNode child : mChildren) {
				// Text nodes match the name "text", the same name HtmlNodeWalker gives them.
				if ((child.getName() == null? "text" : child.getName())
						.equals(name)) {
					return child;
				}
			}
		}
		return null;
	}
	
	public void appendAttribute(String name, String value) {
		if (mAttributes == null) {
			mAttributes = new HashMap<String, String>();
		}
		mAttributes.put(name, value);
	}
	
	public Object attributeForKey(String key) {
		return mAttributes == null? null : mAttributes.get(key);
	}
	
	public String toString(int level) {
		StringBuilder buf = new StringBuilder();
		buildDescription(buf, level);
		return buf.toString();
	}
	
	@Override
	public String toString() {
		return toString(0);
	}
	
	/**
	 * Computed once and cached, so children appended or raw text set after the first call are not
	 * reflected.
	 */
	public String rawPlainContent() {
		if (mRawPlainContent == null) {
			if (mName == null) {
				mRawPlainContent = mRaw;
			} else if (mChildren != null){
				StringBuilder buf = new StringBuilder();
				for (HtmlNode child : mChildren) {
					String name = child.getName();
					if (name == null) {
						buf.append(child.getRaw());
					} else if ("br".equals(name)) {
						// br becomes a blank line, the listed inline and heading tags add their
						// own flattened text, and any other element, such as div or span, is
						// skipped with its subtree. Example: text "a", br, then b holding "c"
						// gives "a\n\nc".
						buf.append("\n\n");
					} else if ("b".equals(name) || "i".equals(name)
							|| "a".equals(name) || "font".equals(name)
							|| "p".equals(name) || "pre".equals(name)
							|| "h1".equals(name) || "h2".equals(name)
							|| "h3".equals(name) || "h4".equals(name)
							|| "h5".equals(name) || "h6".equals(name)
							|| "em".equals(name)) {
						buf.append(child.rawPlainContent());
					}
				}
				mRawPlainContent = buf.toString();
			} else {
				mRawPlainContent = "";
			}
		}
		return mRawPlainContent;
	}
	
	/**
	 * Only direct text children count; text inside any child element is left out.
	 */
	public String rawPlainContentExcludeChildren() {
		String s;
		if (mChildren != null){
			StringBuilder buf = new StringBuilder();
			for (HtmlNode child : mChildren) {
				if (child.getName() == null) {
					buf.append(child.getRaw());
				}
			}
			s = buf.toString();
		} else {
			s = "";
		}
		return s;
	}
	
	public void buildDescription(StringBuilder buf, int level) {
		if (mName == null) {
			for (int i = 0; i < level; i++) {
				buf.append('\t');
			}
			buf.append(mRaw);
			buf.append('\n');
		} else {
			for (int i = 0; i < level; i++) {
				buf.append('\t');
			}
			
			buf.append('<');
			buf.append(mName);
			if (mAttributes != null) {
				// Attributes print in HashMap order, not in source order.
				for (String key : mAttributes.keySet()) {
					buf.append(' ');
					buf.append(key);
					buf.append("=\"");
					buf.append(mAttributes.get(key));
					buf.append('"');
				}
			}
			buf.append(">\n");
			if (mChildren != null) {
				for (HtmlNode child : mChildren) {
					// Each child is rendered one level deeper, with one more leading tab.
					buf.append(child.toString(level + 1));
				}
			}
			for (int i = 0; i < level; i++) {
				buf.append('\t');
			}
			buf.append("</");
			buf.append(mName);
			buf.append(">\n");
		}
	}
	
	/**
	 * With attributeKey null, any direct child with that name counts; otherwise that child must
	 * also carry the attribute. A null name always gives false.
	 */
	public boolean hasChild(String name, String attributeKey) {
		if (mChildren != null && name != null) {
			for (HtmlNode child : mChildren) {
				if (name.equals(child.getName())) {
					if (attributeKey == null) {
						return true;
					} else if (child.attributeForKey(attributeKey) != null) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}
	
	public String getRaw() {
		return mRaw;
	}

	public void setRaw(String raw) {
		this.mRaw = raw;
	}
	
}
