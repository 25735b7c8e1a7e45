/*
 * Plain data holder for one post: its content, send date and priority, plus descriptive fields.
 */
package org.briviro.plugin.sns;

import java.sql.Date;

public final class Post
{
	public int status;
	
	public int id;
	
	public Date sentDate;
	
	public String content;
	
	public int priority;

	public String title;
	
	public String description;
	
	public int level;
	
	public int category;
	
	public String url;
}
