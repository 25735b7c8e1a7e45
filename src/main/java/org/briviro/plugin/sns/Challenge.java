/*
 * Data for one challenge against an opponent, handed to the platform's handleChallenge either from
 * an update message or built from a bare listener request.
 */
package org.briviro.plugin.sns;

public class Challenge {
	public static final int CHALLENGE_NONE = 0;
	public static final int CHALLENGE_COMING = 1;
	public static final int CHALLENGE_VICTORY = 2;
	public static final int CHALLENGE_DEFEATED = 3;
	public static final int CHALLENGE_UNKNOWN_EXCEPTION = 4;
	
	public int id;
	
	public String token;
	
	public boolean active;
	
	public String opponent;
	
	public long duration;
	
	public int status;
	
	public java.util.Date date;
	
	public String title;
	
	public String description;
	
	public int level;
	
	public int category;
	
	public String url;
	
	/**
	 * Must be set before a Challenge goes out in an update message, or the platform logs a warning
	 * and skips it.
	 */
	private StateListener listener;
	
	public interface StateListener{
		void onStateChanged(int newState,Challenge challenge);
	}
	
	public void setListener(StateListener l)
	{
		this.listener = l;
	}
	
	public StateListener getListener()
	{
		return listener;
	}
	
}
