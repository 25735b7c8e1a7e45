package org.briviro.plugin.sns;

/**
 * Current user information.
 */
public final class UserProfile
{
	public int id;
	
	public int[] achievementIds;
	
	public int[] friendIds;
	
	public int[] groupIds;
	
	public String email;
	
	public java.util.Date birthday;
	
	public java.util.Date date;
	
	public int age;
	
	public String nickName;
	
	public String realName;
	
	public String signature;
	
	public String location;
	
	public boolean online;
	
	public int status;
	
	public String url;
	
	public String title;
	
	public String description;
	
	public int level;
	
	public int category;
	
	public String avatarUrl;
	
}
