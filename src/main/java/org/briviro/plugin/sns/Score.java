/*
 * Score data passed to the platform's updateScore, either from an update message or built by the
 * auto-score on launch; an optional Listener can receive score results.
 */
package org.briviro.plugin.sns;

public final class Score
{
	public int id;
	public int score;
	public int bestScore;
	public int gamesPlayed;
	public String title;
	public String description;
	public int category;
	public int level;
	public String url;
	public int status;
	public java.util.Date date;
	public String userName;
	private Listener listener;
	
	public interface Listener
	{
		void onScoreReceived(Score score);
		
		void onScoreUpdated(Score score, boolean success);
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
