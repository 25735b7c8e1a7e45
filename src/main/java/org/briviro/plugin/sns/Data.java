package org.briviro.plugin.sns;

import java.util.Date;

/**
 * Keyed data handled by a social network platform.
 */
public final class Data 
{
	/**
	 * Entry passed to handleData. Both key and value are free-form.
	 */
	public String key;
	
	/**
	 * The platform decides which value types it accepts.
	 */
	public Object value;
	
	public int id;
	
	public int status;
	
	public String title;
	
	public String description;
	
	public int category;
	
	public String url;
	
	public int level;
	
	public int version;
	
	public Date date;
	
}
