/*
 * Holds one logged event (session id, category, action, detail, value and timestamp) and turns it
 * into one pipe-separated string and back through PipedStrings. The field order is fixed, so
 * FeedbackTracker can store the event as a single SharedPreferences value and CacheManager can
 * parse it again.
 */
package com.welvelia.android.feedback;

public class ElementRecord extends PipedStrings {
	
	private String sessionId;
	private final String category;
	private final String action;
	private final String detail;
	private final String value;
	private final String timestamp;
	
	public ElementRecord(String shared) 
	{
		super();
		// Fields must not contain '|': with detail "x|y", value reads "y" and the surplus ends up
		// in timestamp.
		String[] props = splitPadded(shared, 6);
		this.sessionId = props[0];
		this.category = props[1];
		this.action = props[2];
		this.detail = props[3];
		this.value = props[4];
		this.timestamp = props[5];
	}

	public ElementRecord(String sessionId, String category, String action, String detail, String value,
			String timestamp) 
	{
		super();
		this.sessionId = sessionId;
		this.category = category;
		this.action = action;
		this.detail = detail;
		this.value = value;
		this.timestamp = timestamp;
	}

	public String getCategory() 
	{
		return this.category;
	}
	
	public String getDetail() 
	{
		return this.detail;
	}
	
	public String getAction() 
	{
		return this.action;
	}
	
	public String getValue() 
	{
		return this.value;
	}

	public String getTimestamp() 
	{
		return this.timestamp;
	}
	
	public String serialize() {
		return joinPadded(new String[]{
			sessionId, 
			category, 
			action,
			detail,
			value,
			timestamp
		} , 6);
	}
	
	/**
	 * A substring match, so "polls_nps" counts but "polls_redirect_to_store" does not.
	 */
	public boolean isNps() 
	{
		return category.contains("polls_nps");
	}

	public String getSessionId() 
	{
		return this.sessionId;
	}
	
	@Override
	public String toString() 
	{
		return new String();
	}
}
