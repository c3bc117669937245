/*
 * Describes one stored session: its id, background or foreground mode, origin, label and limit.
 * FeedbackTracker writes it as a five-part pipe-separated string, and CacheManager parses it back
 * and attaches the session's ElementRecords before the NPS check is used.
 */
package com.welvelia.android.feedback;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SessionRecord extends PipedStrings{
	private String sessionId;
	private String mode;
	private String origin;
	private String label = "";
	private List<ElementRecord> elements;
	private Context context;
	private int limit = 0;
	
	public SessionRecord(Context context, String sessionId, boolean inBackground, String origin, String label, int limit){
		super();
		this.context = context;
		this.sessionId = sessionId;
		this.origin = origin;
		this.label = label;
		this.limit = limit;
		this.mode = toModeName(inBackground);
	}
	
	public SessionRecord(String shared) 
	{
		super();
		String[] props = splitPadded(shared, 5);
		this.sessionId = props[0];
		// Either "background" or "true" yields background mode; any other text yields foreground.
		this.mode = toModeName("background".equals(props[1]) || Boolean.parseBoolean(props[1]));
		this.origin = props[2];
		if(props.length == 5) {
			this.label = props[3];
			// An empty or non-numeric fifth part throws NumberFormatException, which
			// CacheManager's load loop catches, skipping the entry.
			this.limit = Integer.parseInt(props[4]);
		}
	}
	
	private String toModeName(boolean isBackground )
	{
		if(isBackground){
			return "background";
		}else{
			return "foreground";
		}
	}
	
	public String getLabel() 
	{
		return this.label;
	}

	public void setElements(ArrayList<ElementRecord> orderedElements) {
		this.elements = orderedElements; 
	}
	
	public String getSessionId() 
	{
		return this.sessionId;
	}

	public List<ElementRecord> getElements() 
	{
		return this.elements;
	}

	public String serialize() {
		return joinPadded(new String[]{
			sessionId, 
			mode, 
			origin,
			label,
			String.valueOf(limit)
		} , 5);
	}
	
	public String getMode()
	{
		return mode;
	}

	public String getOrigin() 
	{
		return origin;
	}
	
	/**
	 * Requires setElements first, since elements is otherwise null; loadSessionList sets them
	 * before it sorts and trims.
	 */
	public boolean hasNpsElement() 
	{
		for (ElementRecord element : elements)
		  if(element.isNps())
			  return true;
		
		return false;
	}

	public int getLimit() {
		return limit;
	}
	
	@Override
	public String toString() 
	{
		return new String();
	}
}
