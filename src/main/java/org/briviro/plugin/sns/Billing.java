/*
 * Plain record of one billing attempt, routed to updateBilling; the platform's billingSucceeded,
 * billingFailed and billingChanged report its outcome to the optional Listener.
 */
package org.briviro.plugin.sns;

public final class Billing{
	public interface Listener
	{
		void onSuccess(Billing billing);
		void onFail(Billing billing);
		void onChange(Billing billing);
	}
	
	public int id;
	
	public int[] productIds;
	
	public int price;
	
	public int status;
	
	public int type;
	
	public static final int DEFAULT = 0;
	public static final int SMS = 1;
	public static final int WAP = 2;
	public static final int WEB = 3;
	public static final int OTHER = 4;
	
	public java.util.Date date;
	
	public String title;
	
	public String description;
	
	public int level;
	
	public int category;
	
	public String url;
	
	/**
	 * When null, the platform skips the callback and still sends the success or fail broadcasts.
	 */
	private Listener listener;
	
	public void setListener(Listener l)
	{
		this.listener = l;
	}
	
	public Listener getListener()
	{
		return listener;
	}
	
}
