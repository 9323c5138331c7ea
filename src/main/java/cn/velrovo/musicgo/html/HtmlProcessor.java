/*
 * Builds a tree of HtmlNode objects from one element of an HTML string, using a
 * character-by-character state machine. A caller first sets the shared offset with seekString or
 * seekNext, then calls parse, which scans from that offset. Open elements sit on a stack under an
 * unnamed root, and each closed element is attached to the node below it. Parsing stops once the
 * element that began at the offset is closed, so only that element and what it contains come back.
 * Text between tags becomes escaped raw nodes, and attributes are attached to the element on top
 * of the stack.
 */
package cn.velrovo.musicgo.html;

import android.text.TextUtils;

import cn.velrovo.musicgo.util.Utilities;

import java.util.Stack;

public class HtmlProcessor
{
	public static final int STATE_READY = 0;
	public static final int STATE_DECIDE_TAG_TYPE = 1;
	public static final int STATE_START_TAG = 2;
	public static final int STATE_END_TAG = 3;
	public static final int STATE_INLINE_END_TAG = 4;
	
	public static final int STATE_ATTRIBUTE_NAME = 5;
	public static final int STATE_ATTRIBUTE_VALUE = 6;
	
	public static final int STATE_CONTENT = 7;
	public static final int STATE_SCRIPT = 8;
	public static final int STATE_COMMENT = 9;
	
	private String mHtml;
	/**
	 * Start index for the next parse, or -1 after a failed seek; parse reads it but never moves
	 * it, so seekNext resumes from the last match.
	 */
	private int mOffset;
	public HtmlProcessor(String html) {
		mHtml = html;
	}
	
	public boolean seekString(String str)
	{
		mOffset = mHtml.indexOf(str);
		return mOffset != -1;
	}
	public boolean seekNext(String str)
	{
		// The search starts one pattern length past the previous match so the same occurrence is
		// not found again; e.g. a match at 100 for a 28-character pattern resumes at 128, which
		// assumes str is the string last sought.
		mOffset = mHtml.indexOf(str, mOffset+str.length());
		return mOffset != -1;
	}
	/**
	 * Pops elements down to and including the first one named currTag, attaching each as the last
	 * child of the node beneath it. It returns true when only the root is left, and the stack must
	 * hold an element above the root. Example: for [root, div, b] and "div", b goes under div,
	 * then div goes under root and true is returned.
	 */
	public boolean popStack(Stack<HtmlNode> tagStack, String currTag)
	{
		boolean ret = false;
		while(true)
		{
			HtmlNode toppedNode = tagStack.pop();
    		HtmlNode parent = tagStack.peek();
    		parent.appendChild(toppedNode);
    		if(tagStack.size() == 1)
    		{
    			ret = true;
    			break;
    		}
    		if(currTag.equals(toppedNode.getName()))
    			break;
		}
		return ret; // true means we are done
	}
	
	/**
	 * Handles an end tag by closing the innermost open element named currTag and every element
	 * opened after it. An end tag matching nothing open leaves the stack unchanged, unlike
	 * popStack, which would close down to the root.
	 */
	public void ensureNormalStack(Stack<HtmlNode> tagStack, String currTag)
	{
		int n = tagStack.size();
    	int i;
    	// Index 0 is the root and is skipped. A br opened as "<br>" stays on the stack, so it is
    	// moved into the node below it before matching.
    	for(i = 1; i < n; ++i)
    	{
    		HtmlNode node = tagStack.get(i);
    		if("br".equals(node.getName()))
    		{
    			HtmlNode parent = tagStack.get(i-1);
    			parent.appendChild(node);
    			tagStack.remove(i);
    			n = tagStack.size();
    			--i; // the next node has moved down to i
    		}
    	}
    	
    	// Found by searching from the top; for [root, div, p, b] and "p" this is 2, so the loop
    	// below attaches b to p, then p to div, leaving [root, div].
    	int matchingNodeIndex = -1;
    	for(i = n-1; i > 0; --i)
    	{
    		HtmlNode node = tagStack.get(i);
    		if(currTag.equals(node.getName()))
    		{
    			matchingNodeIndex = i;
    			break;
    		}
    	}
    	
    	if(matchingNodeIndex != -1)
    	{
    		for(i = n-1; i >= matchingNodeIndex; --i)
    		{
    			HtmlNode node = tagStack.get(i);
    			HtmlNode parent = tagStack.get(i-1);
    			parent.appendChild(node);
    			tagStack.pop();
    		}
    	}
	}
	/**
	 * Returns null without scanning when the last seek failed; otherwise the result is the root's
	 * first child, the element at the offset.
	 */
	public HtmlNode parse()
	{
		HtmlNode ret = null;
		if(mOffset == -1)
			return ret;
		int i;
		String word = null;
		String attr = null;
		int wordStart = 0;
		int state = STATE_READY;
		
		boolean nestingSingleQuote = false;
		boolean nestingDoubleQuote = false;
		
		Stack<HtmlNode> tagStack = new Stack<HtmlNode>();
		// Start offsets of pending text; a '>' that enters STATE_CONTENT pushes the index after
		// it, and the next '<' in that state pops the most recent one to cut the text.
		Stack<Integer> rawOffsetStack = new Stack<Integer>();
		int n = mHtml.length();
		
		// The root gives popStack and ensureNormalStack a parent to attach to; a stack of size 1
		// means the top-level element is finished.
		HtmlNode virtualNode = new HtmlNode();
		tagStack.push(virtualNode); // push the virtual root
		
		for(i = mOffset; i < n; ++i)
		{
			char ch = mHtml.charAt(i);
			switch(ch)
			{
			case '<':
				if(state == STATE_READY)
				{
					state = STATE_DECIDE_TAG_TYPE;
				}
				else if(state == STATE_CONTENT)
				{
					state = STATE_DECIDE_TAG_TYPE;
					
					// e.g. for "<b>hi</b>", the '>' at 2 pushed 3, and the '<' at 5 pops it,
					// giving the text "hi".
					int rawOffset = rawOffsetStack.pop();
					int rawLen = i - rawOffset;
					if(rawLen > 0)
					{
						HtmlNode node = new HtmlNode();
						String raw = mHtml.substring(rawOffset, rawOffset+rawLen);
						raw = raw.trim();
						if(!TextUtils.isEmpty(raw)) // skip whitespace-only content
						{
    						raw = Utilities.htmlEscape(raw);
    						node.setRaw(raw);
    						HtmlNode parent = tagStack.peek();
    						parent.appendChild(node);
						}
					}
					rawOffsetStack.push(i);
				}
				else if(state == STATE_SCRIPT)
				{
					// leave the script only at its end tag
					if(mHtml.regionMatches(true, i, "</script>", 0, 9))
					{
						state = STATE_DECIDE_TAG_TYPE;
					}	
				}
				break;
			case '>':
				if(state == STATE_START_TAG)
				{
					word = mHtml.substring(wordStart, i).trim().toLowerCase();
    				// In STATE_SCRIPT every character is ignored until "</script>", so a '<' or
    				// quote in script code cannot start a tag.
    				if("script".equals(word))
    				{
    					state = STATE_SCRIPT;
    				}
    				else
    				{
    					state = STATE_CONTENT;
    					rawOffsetStack.push(i+1);
    				}
    				HtmlNode node = new HtmlNode();
    				node.setName(word);
					tagStack.push(node);
				}
				else if(state == STATE_END_TAG)
				{
					word = mHtml.substring(wordStart, i).trim().toLowerCase();
    								
					ensureNormalStack(tagStack, word);
					if(tagStack.size() == 1)
						i = n; // the top-level element is closed: skip the for loop
    				
    				state = STATE_CONTENT;
    				rawOffsetStack.push(i+1);
				}
				else if(state == STATE_INLINE_END_TAG)
				{
					state = STATE_CONTENT;
					
    				rawOffsetStack.push(i+1);
					
				}
				else if(state == STATE_ATTRIBUTE_NAME)
				{
					// '>' after a bare name or trailing whitespace, e.g. <input checked>, ends the
					// tag without recording that name as an attribute.
					state = STATE_CONTENT;
					
    				rawOffsetStack.push(i+1);
				}
				else if(state == STATE_ATTRIBUTE_VALUE && !nestingDoubleQuote && !nestingSingleQuote)
				{
					// Unquoted value ended by '>', e.g. class=tdc> gives "tdc"; surrounding quotes
					// are stripped either way. A '>' inside quotes belongs to the value.
					int valueEnd = i;
					String valueStr = mHtml.substring(wordStart, valueEnd);
					HtmlNode node = tagStack.peek(); // top level
					node.appendAttribute(attr.trim().toLowerCase(),
							Utilities.trim(Utilities.trim(valueStr.trim(), '"'), '\''));
					
					// word still holds the tag name set when whitespace ended it, so <script
					// type=x> also enters STATE_SCRIPT.
					if("script".equals(word))
					{
						state = STATE_SCRIPT;
					}
					else
					{
						state = STATE_CONTENT;
						rawOffsetStack.push(i+1);
					}
				}
				else if(state == STATE_COMMENT)
				{
					// A comment or declaration such as <!DOCTYPE> ends at its first '>', and READY
					// collects no text until the next tag.
					state = STATE_READY;
				}
				break;
				
			case '/':
				if(state == STATE_DECIDE_TAG_TYPE)
				{
					state = STATE_END_TAG;
					wordStart = i+1;
				}
				else if(state == STATE_START_TAG)
				{
					state = STATE_INLINE_END_TAG;  // inline tag
					word = mHtml.substring(wordStart, i).trim().toLowerCase();
					
					HtmlNode node = new HtmlNode(); // no content
					node.setName(word);
					HtmlNode parent = tagStack.peek();
					parent.appendChild(node);
					
					if(tagStack.size() == 1)
						i = n; // to skip the for loop
				}
				else if(state == STATE_ATTRIBUTE_NAME)
				{
					// For <img src=a.png />, the element was pushed when whitespace ended its
					// name, so popStack takes it back off and attaches it to its parent.
					state = STATE_INLINE_END_TAG;
					if(popStack(tagStack, word))
						i = n; // to skip the for loop
				}
				else if(state == STATE_ATTRIBUTE_VALUE)
				{
					if(!nestingDoubleQuote && !nestingSingleQuote)
					{
						// A '/' in an unquoted value, as in href=/a/b, stays in the value unless
						// '>' follows it.
						if(mHtml.charAt(i+1) == '>')
						{
							int valueEnd = i;
							String valueStr = mHtml.substring(wordStart, valueEnd);
							HtmlNode node = tagStack.peek();
							node.appendAttribute(attr.trim().toLowerCase(),
									Utilities.trim(Utilities.trim(valueStr.trim(), '"'), '\''));
							
							state = STATE_INLINE_END_TAG; // just skip one char ">"
							
							if(popStack(tagStack, word))
								i = n; // to skip the for loop
						}
						
					}
				}
				break;
				
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				if(state == STATE_START_TAG)
				{
					word = mHtml.substring(wordStart, i).trim().toLowerCase();
					state = STATE_ATTRIBUTE_NAME;
					wordStart = i+1;
					
					HtmlNode node = new HtmlNode();
					node.setName(word);
					tagStack.push(node);
					
					if("br".equals(word))
					{
						// skip the rest of the <br> tag
						while(ch != '>')
						{
							ch = mHtml.charAt(++i);
						}
						if(popStack(tagStack, word))
							i = n; // to skip the for loop
						else
						{
							state = STATE_CONTENT;
							rawOffsetStack.push(i+1);
						}
					}
					
				}
				else if(state == STATE_END_TAG)
				{
					// This whitespace form, e.g. "</div >", uses popStack, which closes down to
					// the match or, with no match, to the root.
					word = mHtml.substring(wordStart, i).trim().toLowerCase();
					if(popStack(tagStack, word))
					{
						i = n; // to skip the for loop
						break;
					}
					state = STATE_ATTRIBUTE_NAME;
					wordStart = i+1;
				}
				else if(state == STATE_ATTRIBUTE_VALUE)
				{
					// whitespace inside quotes belongs to the value
					if(!nestingDoubleQuote && !nestingSingleQuote)
					{
						// A space seen while a quote flag is set stays inside the value, so
						// class="a b" keeps "a b".
						int valueEnd = i;
						String valueStr = mHtml.substring(wordStart, valueEnd);
						HtmlNode node = tagStack.peek();
						node.appendAttribute(attr.trim().toLowerCase(),
								Utilities.trim(Utilities.trim(valueStr.trim(), '"'), '\''));
						
						state = STATE_ATTRIBUTE_NAME;
						wordStart = i+1;
					}
					
				}
				break;
				
			case '\"':
				if(state == STATE_ATTRIBUTE_VALUE)
				{
					if(nestingDoubleQuote)
					{
						// A backslash-escaped quote does not close the value, and a quote of the
						// other kind inside is ignored.
						if(mHtml.charAt(i-1) != '\\')
							nestingDoubleQuote = false;
					}
					else if(!nestingSingleQuote)
					{
						nestingDoubleQuote = true;
					}
				}
				break;
			case '\'':
				if(state == STATE_ATTRIBUTE_VALUE)
				{
					if(nestingSingleQuote)
					{
						if(mHtml.charAt(i-1) != '\\')
							nestingSingleQuote = false;
					}
					else if(!nestingDoubleQuote)
					{
						nestingSingleQuote = true;
					}
				}
				break;
			
			case '=':
				if(state == STATE_ATTRIBUTE_NAME)
				{
					attr = mHtml.substring(wordStart, i);
					state = STATE_ATTRIBUTE_VALUE;
					
					// reset the nesting states
					nestingSingleQuote = false;
					nestingDoubleQuote = false;
					
					wordStart = i+1;
				}
				break;
				
			case '!':
				if(state == STATE_DECIDE_TAG_TYPE)
				{
					state = STATE_COMMENT;
				}
				break;
				
			default:
				if(state == STATE_DECIDE_TAG_TYPE)
				{
				    state = STATE_START_TAG;
				    wordStart = i;
				}
				break;
			}
		}
		
		// Elements still open when the input ends are never attached and are not part of the
		// result.
		ret = virtualNode.getChild(0);
		return ret;
	}
}
