/*
 * Base for social network plugins: it parses its config, then turns MessageManager messages into
 * calls to abstract hooks that each platform implements. onCreate must run first, since it sets
 * the auto-score clock and registers the consumer; init runs lazily on the first 47618 message.
 * Subclasses report billing outcomes back through billingSucceeded, billingFailed and
 * billingChanged, which broadcast messages and call the Billing's listener.
 */
package org.briviro.plugin.sns;

import android.os.Message;
import android.util.Log;

import com.app.core.ConfigParser;
import com.app.core.PluginManager;

import org.briviro.core.ApplicationManager;
import org.briviro.core.MessageManager;
import org.briviro.plugin.feature.AbstractPaymentManager;

public abstract class SocialNetworkPlatform implements AbstractPaymentManager.Payment,
		MessageManager.MessageConsumer, PluginManager.Plugin {
	public static final int MSG_SOCIAL_PLATFORM_LAUNCH=1013249;
	public static final int MSG_SOCIAL_PLATFORM_UPDATE=1013250;
	public static final int MSG_SOCIAL_REQUEST_CHALLENGE=1013251;
	// Launch modes passed to launch(int)
	public static final int DASHBOARD = 0;
	public static final int GAMEDETAIL = 1;
	public static final int LEADERBOARDS = 2;
	public static final int ACHIEVEMENTS = 3;
	public static final int LAUNCH_PARAM_NONE = -1;
	/**
	 * Guards init so it runs only once, however many 47618 messages arrive.
	 */
	private boolean initialized;
	protected ConfigParser.Config config;
	/**
	 * Milliseconds per auto-score point; stays 0 when AUTOSCORE is absent, which turns the
	 * auto-score off.
	 */
	private int autoScoreInterval;
	private long startTime;
	
	@Override
	public void onCreate(String config) {
		this.config=new ConfigParser.Config(config);
		String autoScore=this.config.getValue("AUTOSCORE");
		if(autoScore!=null){
			// Integer.parseInt throws NumberFormatException on a non-numeric AUTOSCORE, which
			// leaves onCreate before any message is registered.
			this.autoScoreInterval=Integer.parseInt(autoScore);
			this.startTime=System.currentTimeMillis();
		}
		MessageManager.registerMessage(MSG_SOCIAL_PLATFORM_LAUNCH,"MSG_SOCIAL_PLATFORM_LAUNCH");
		MessageManager.registerMessage(MSG_SOCIAL_PLATFORM_UPDATE,"MSG_SOCIAL_PLATFORM_UPDATE");
		MessageManager.registerMessage(61698, "MSG_PAYMENT_SUCCESS");
		MessageManager.registerMessage(61699, "MSG_PAYMENT_FAIL");
		MessageManager.registerConsumer(this);
	}

	@Override
	public boolean consume(Message msg) {
		// Initialize the platform once, on the first 47618 message
		if(msg.what==47618 && !initialized){
			init();
			initialized=true;
		}
		
		if(msg.what==MSG_SOCIAL_PLATFORM_LAUNCH){
			Integer mode=(Integer) msg.obj;
			// The payload must be an Integer or null; null launches with LAUNCH_PARAM_NONE.
			launch(mode==null?LAUNCH_PARAM_NONE:mode);
			if(autoScoreInterval!=0){
				Score score=new Score();
				score.id=1;
				// For example, 10000 ms after onCreate with AUTOSCORE 1000, a score of 10 is sent
				// with id 1.
				score.score=(int) (System.currentTimeMillis()-this.startTime)/this.autoScoreInterval;
				updateScore(score);
			}
			return true;
		}
		
		if(msg.what==MSG_SOCIAL_REQUEST_CHALLENGE){
			// The payload must be a Challenge.StateListener; a null payload is still claimed but
			// does nothing.
			if(msg.obj!=null){
				Challenge challenge=new Challenge();
				challenge.active=true;
				challenge.setListener((Challenge.StateListener)msg.obj);
				handleChallenge(challenge);
			}
			return true;
		}
		if(msg.what==MSG_SOCIAL_PLATFORM_UPDATE){
			if(msg.obj!=null){
				// These are separate ifs, but the payload classes are unrelated, so at most one
				// branch runs; any other type is claimed without a call.
				if(msg.obj instanceof Score){
					Log.d(getName(),"Update Score");
					updateScore((Score) msg.obj);
				}
				if(msg.obj instanceof Achievement){
					Log.d(getName(),"Update Achievement");
					updateAchievement((Achievement) msg.obj);
				}
				if(msg.obj instanceof Billing){
					Log.d(getName(),"Update Billing");
					updateBilling((Billing) msg.obj);
				}
				if(msg.obj instanceof Data){
					Log.d(getName(),"Update Data");
					handleData((Data) msg.obj);
				}
				if(msg.obj instanceof Settings){
					Log.d(getName(),"Update Setting");
					handleSettings((Settings) msg.obj);
				}
				if(msg.obj instanceof Challenge){
					Log.d(getName(),"Update Challenge");
					Challenge ch=(Challenge)msg.obj;
					if(ch.getListener()==null){	
						Log.w(getName(),"Challenge must have a ChallengeStateListener ! Current challenge will be skipped.");
					}else{
						handleChallenge((Challenge) msg.obj);
					}
				}
			}else{
				// A null payload asks for a general refresh through update().
				Log.d(getName(),"Update None");
				update();
			}
			return true;
		}
		// Reached for 47618 and every other unhandled code, so those messages are not claimed.
		return false;
	}

	protected abstract void launch(int mode);
	protected abstract void update();
	protected abstract void updateBilling(Billing billing);
	protected abstract void updateAchievement(Achievement achievement);
	protected abstract void updateScore(Score score);
	protected abstract void handleChallenge(Challenge challenge);
	protected abstract void handleData(Data data);
	protected abstract void handleSettings(Settings settings);
	protected abstract void init();
	@Override
	public abstract String getDescription();
	@Override
	public abstract void onDestroy();
	@Override
	public abstract void onPause();
	@Override
	public abstract String getName();
	

	/**
	 * Call this method when billing succeeds.
	 */
	public void billingSucceeded(Billing billing){
		// Broadcasts go out before the listener is called, with the platform itself as the 61698
		// payload.
		MessageManager.sendMessage(61698, this);
		MessageManager.sendMessage(47904, new String[]{"BillingSuccess", ApplicationManager.getAppName()});
		if(billing!=null && billing.getListener()!=null){
			billing.getListener().onSuccess(billing);
		}
		Log.d(getName(),"Billing success.");
	}

	/**
	 * Call this method when billing fails.
	 */
	public void billingFailed(Billing billing){
		// Mirrors billingSucceeded with 61699 and a BillingFail tag; a null billing still sends
		// both messages.
		MessageManager.sendMessage(61699, this);
		MessageManager.sendMessage(47904, new String[]{"BillingFail", ApplicationManager.getAppName()});
		if(billing!=null && billing.getListener()!=null){
			billing.getListener().onFail(billing);
		}
		Log.d(getName(),"Billing fail.");
	}
	
	/**
	 * Call this method when billing changes.
	 */
	public void billingChanged(Billing billing){
		// Unlike success and fail, a change sends no messages and only reaches the listener.
		if(billing!=null && billing.getListener()!=null){
			billing.getListener().onChange(billing);
			Log.d(getName(),"Billing change.");
		}else{
			Log.d(getName(),"Billing change but not call back.");
		}
	}
	
}
