package com.welvelia.android.sea.errors.report;

/**
 * Container for tracking information on errors.
 *
 */
public class ErrorReport {
	/**
	 * Abstract builder.
	 * 
	 */
	public static abstract class Builder<T extends Builder> {
		protected String type = "";
		protected String key = "";
		protected String value = "";
		protected String details = "";
		
		public T setType ( String name ){
			this.type = name;
			return (T)this;
		}
		
		public T setKey ( String name ){
			this.key = name;
			return (T)this;
		}
		
		public T setValue ( String val ){
			this.value = val;
			return (T)this;
		}
		
		public abstract ErrorReport build (); 
	}
	
	/**
	 * Read at call time by ErrorUtils and the builders, so a change here affects every later
	 * report.
	 */
	public static int MAX_LENGTH = 1000;
	/**
	 * Joins successive entries inside one value or details string.
	 */
	public static String SEPARATOR = ",";
	
	protected String type = "";
	protected String key = "";
	protected String value = "";
	protected String details = "";
	
	/**
	 * The second argument is stored as key and the third as value.
	 */
	protected ErrorReport ( String type, String appcode, String key, String details ) {
		this.type = type;
		this.key = appcode;
		this.value = key;
		this.details =  details;
	}
	
	/**
	 * Get report type
	 * @return Type of the report
	 */
	public String getType () {
		return this.type;
	}
	
	/**
	 * Get partial report key
	 * @return Key information about the error
	 */
	public String getKey () {
		return this.key;
	}
	
	/**
	 * Get report value
	 * @return Value of the report
	 */
	public String getValue (){
		return this.value;
	}

	/**
	 * Get details for inclusion in the report
	 * @return Details of the report
	 */
	public String getDetails(){
		return details;
	}
	
	/**
	 * Leaves out details, so the stack trace never appears here.
	 */
	@Override
	public String toString (){
		return "type=" + this.type + ";" + "key=" + this.key + ";" + "value=" + this.value;
	}
	
}
