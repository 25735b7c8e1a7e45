package org.briviro.plugin.sns;

import java.util.Date;
import java.util.Hashtable;

/**
 * Setting entries handled by a social network platform.
 */
public final class Settings 
{
	/**
	 * Setting entries passed to handleSettings. The Hashtable is raw, so key and value types are
	 * not checked.
	 */
	public Hashtable values;
	
	public int id;
	
	public int status;
	
	public Date date;
	
	public String title;
	
	public String description;
	
	public int category;
	
	public String url;
	
	public int level;
	
}
