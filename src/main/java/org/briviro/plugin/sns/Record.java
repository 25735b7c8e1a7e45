/*
 * Plain data holder for one record entry with rank, enabled flag, value array, label and
 * timestamp.
 */
package org.briviro.plugin.sns;

public final class Record
{
	public int id;
	
	public boolean enabled;
	
	public int rank;
	
	public int[] values;
	
	public java.util.Date date;
	
	public String label;
	
	public long timestamp;
	
	public String title;
	
	public String description;
	
	public int category;
	
	public int level;
	
	public int status;
	
	public String url;
}
