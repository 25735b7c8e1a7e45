/*
 * Plain data holder for one achievement, sent to a SocialNetworkPlatform in an update message and
 * routed to updateAchievement; it can carry a Listener for unlock and update callbacks.
 */
package org.briviro.plugin.sns;

public final class Achievement
{
	public int id;
	public int status;
	public String title;
	public String description;
	public int category;
	public String url;
	public int level;
	public int points;
	public boolean hidden;
	public boolean unlocked;
	public java.util.Date date;
	private Listener listener;
	
	public interface Listener
	{
		void onUnlocked(Achievement achi);
		
		void onUpdated(Achievement achi, boolean success);
	}
	
	public void setListener(Listener l)
	{
		this.listener = l;
	}
	
	public Listener getListener()
	{
		return listener;
	}
	
}
