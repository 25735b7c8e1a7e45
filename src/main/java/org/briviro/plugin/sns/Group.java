/*
 * Plain data holder for a group, with icon, weight and a minLevel to maxLevel range.
 */
package org.briviro.plugin.sns;

public final class Group
{
	public String iconUrl;
	
	public int id;
	
	public int status;
	
	public int weight;
	
	public java.util.Date date;
	
	public int minLevel;
	
	public int maxLevel;
	
	public String url;
	
	public String title;
	
	public String description;
	
	public int level;
	
	public int category;
}
