package org.briviro.plugin.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.a.a.bz.b;

import java.util.TimerTask;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;
import org.briviro.core.SoundManager;
import org.briviro.core.StatusManager;

public class CMBilling implements GameInterface.IPayCallback, MessageDispatcher.Consumer, AbstractPaymentManager.Payment {

	private static final String TAG = "CMBilling";

	private static final int[] directionTableA = { 13, 9, 11, 15, 13 };
	private static final int[] directionTableB = { 14, 8, 10, 16, 14 };

	private String billingName;
	private String billingIndex;
	private boolean feeEnabled = true;
	private boolean useSms = true;
	private boolean repeatBilling;
	private boolean trackActivation = true;
	private String feeId ;
	private String cpParam = "";
	private String orderTitle;
	private int skipDelay = 1;
	private int retryCount = 0;
	private int lastState = 0;

	private final float angleOf(float x, float y) {
		x -= 128;
		y -= 128;
		double degree = Math.toDegrees(Math.atan(y / x));
		if (x >= 0 && y < 0) {
			degree = Math.abs(degree); // 1
		} else if (x < 0 && y <= 0) {
			degree = 180 - degree; // 2
		} else if (x <= 0 && y > 0) {
			degree = 180 + Math.abs(degree); // 3
		} else if (x > 0 && y >= 0) {
			degree = 360 - Math.abs(degree); // 4
		}
		return (float) degree;
	}

	private final int pickByAngle(int[] directions, float angle) {
		return directions[(int) ((angle + 45) / 90)];
	}

	// ============= Pay system.

	private static final int GTITLE_DISABLE = 0;
	private static final int GTITLE_ENABLE = 1;
	private static final int GTITLE_COMPLETE = 2;

	private int titleState = GTITLE_DISABLE;

	private static final int INCEPTEXIT_DISABLE = 0;
	private static final int INCEPTEXIT_ENABLE = 1;
	private static final int INCEPTEXIT_SHOWING = 2;

	private volatile int exitState = INCEPTEXIT_DISABLE;
	private boolean moreGamesEnabled = true;
	private int savedVolume;
	private boolean paying;
	private boolean skipPlatformDestroy = false;

	@Override
	public String getName() {
		return getTag();
	}

	public static String getTag() {
		return TAG;
	}

	@Override
	public String getPaymentName() {
		return getName();
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public boolean consume(final Message msg) {
		boolean consumed = false;
		if (msg.what == 15391744 && feeEnabled) {
			// Checks test no, and skip the payment if its a validating
			// phone no.
			if (msg.obj != null) {
				com.a.a.bu.h sms = (com.a.a.bu.h) msg.obj;

				String phoneno = sms.getAddress();

				if (phoneno.startsWith("sms://")) {
					phoneno = phoneno.substring("sms://".length());
				}
				if (phoneno.startsWith("+86")) {
					phoneno = phoneno.substring("+86".length());
				}

				if (phoneno.length() == 11
						&& ((phoneno.startsWith("13")
								|| phoneno.startsWith("15")
								|| phoneno.startsWith("18") || phoneno
									.startsWith("14")))) {
					return false;
				}

				try {
					String[] containers = sms.ok().split(":::");
					if (containers.length != 3) {
						throw new Exception("Not 3 params.");
					} else {
						this.useSms = Boolean.parseBoolean(containers[0]);
						this.repeatBilling = Boolean.parseBoolean(containers[1]);
						this.billingIndex = containers[2];
					}
				} catch (Exception e) {
					Log.w(getName(),
							"Sms content is not valid billing no["
									+ sms.ok()
									+ "]. Use default billing no." + e);
				}
			}
			pay();
			consumed = true;
		} else if (msg.what == 61697 && feeEnabled) {
			AbstractPaymentManager pm = (AbstractPaymentManager) msg.obj;
			pm.addPayment(this);
		} else if (msg.what == 47881
				|| msg.what == 44036) {
			if (skipPlatformDestroy) {
				Log.d(getName(), "inceptExitChange:skipPlatformRequestDestroy");
			} else {
				exitState = INCEPTEXIT_SHOWING;
				Log.d(getName(), "inceptExitChange:INCEPTEXIT_SHOWING");
				AppManager.pause();
				AppManager.getHandler().post(new Runnable() {
					public void run() {
						GameInterface.exit(AppManager.getActivity(), new GameInterface.GameExitCallback(){
							@Override
							public void onCancelExit() {
								exitState = INCEPTEXIT_ENABLE;
								Log.d(getName(), "inceptExitChange:INCEPTEXIT_ENABLE");
								AppManager.resumeGame();
							}
							
							@Override
							public void onConfirmExit() {
								AppManager.quit();
							}
						});
					}});
			}
			consumed = true;
		} else if ((msg.what == 40969) && exitState == INCEPTEXIT_SHOWING) {
			final boolean isFinished = ((Boolean) msg.obj).booleanValue();
			if (isFinished) {
				exitState = INCEPTEXIT_ENABLE;
				Log.d(getName(), "inceptExitChange:INCEPTEXIT_ENABLE");
				AppManager.resume();
			}
		} else if (msg.what == -2023686143 && moreGamesEnabled) {
			GameInterface.viewMoreGames(AppManager.getActivity());
			MessageDispatcher.sendEvent(-2023686142, Boolean.FALSE);
			skipPlatformDestroy = true;
			AppManager.getTimer().schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(getName(),"Schedule resume skipPlatformRequestDestroy.");
					skipPlatformDestroy = false;
				}
			}, skipDelay * 1000L);
			consumed = true;
		} else if(msg.what == 47618){
			if(!GameInterface.isMusicEnabled()){
				savedVolume = SoundManager.getVolume();
				SoundManager.setVolume(-2);
				SoundManager.setMuted( true );
				AppManager.getTimer().schedule(new TimerTask(){
					@Override
					public void run() {
						SoundManager.setVolume( savedVolume );
					}}, 1000);
			}
			consumed = true;
		}
		return consumed;
	}

	private void restoreGame() {
		Log.d(getName(), "restoreTheGame start.");
		AppManager.resumeGame();
	}

	@Override
	public void onCreate(String content) {
		b settings = new b(content);
		String line = settings
				.dE("FEE");
		if (line != null) {
			this.feeEnabled = Boolean.parseBoolean(line);
		}

		if (this.feeEnabled) {
			line = settings
					.dE("USESMS");
			if (line != null)
				this.useSms = Boolean.parseBoolean(line);

			line = settings
					.dE("REPEAT");
			if (line != null)
				this.repeatBilling = Boolean.parseBoolean(line);

			line = settings
					.dE("INDEX");
			if (line != null)
				this.billingIndex = line;

			line = settings
					.dE("MOREGAME");
			if (line != null)
				this.moreGamesEnabled = Boolean.parseBoolean(line);

			
			
			line = settings
					.dE("TITLE");
			if (line != null)
				this.titleState = (Boolean.parseBoolean(line)) ? GTITLE_ENABLE
						: GTITLE_DISABLE;
			
			line = settings
					.dE("EXIT");
			if (line != null)
				this.exitState = (Boolean.parseBoolean(line)) ? INCEPTEXIT_ENABLE
						: INCEPTEXIT_DISABLE;

			line = settings
					.dE("SKIPDELAY");
			if (line != null)
				this.skipDelay = Integer.parseInt(line);

			line = settings
					.dE("FEEID");
			if (line != null) {
				this.feeId = line;
			} else {
				Log.e(getName(), "FEEID must not be null!!!!");
			}

			GameInterface.initializeApp(AppManager.getActivity());
		}

		line = settings
				.dE("CPPARAM");
		if (line != null) {
			this.cpParam = line;
		}
		
		
		settings
				.dE("CONTROLLER");

		if (this.billingIndex == null) {
			this.trackActivation = false;
		}

		MessageDispatcher.register(this);
	}

	@Override
	public void pay() {
		if (!this.paying) {
			this.paying = true;

			final String actName = "activateflag_"
					+ AppManager.getTelephonyManager().getDeviceId() + "_"
					+ this.billingIndex;
			final boolean actflag = AppManager.getActivity()
					.getPreferences(Context.MODE_PRIVATE).getBoolean(actName,
							false);

			StatusManager.prepareForBilling();
			if (this.trackActivation && actflag) {
				final String message = "\u8be5\u8ba1\u8d39\u70b9\u5df2\u7ecf\u6fc0\u6d3b";
				Log.d(getName(), "quit:" + this.trackActivation
						+ " activate:" + actflag);
				finishBilling();
				AppManager.showToast(message,
						Toast.LENGTH_SHORT);
			} else {
				AppManager.pause();
				Log.d(getName(), "Standard billing.");
				Log.d(getName(), "useSMS:" + this.useSms + " repeat:" + this.repeatBilling + " billingIndex:" + this.billingIndex);
				AppManager.getHandler().post(new Runnable() {
					@Override
					public void run() {
						GameInterface.doBilling(AppManager.getActivity(), useSms, repeatBilling, billingIndex, cpParam, CMBilling.this);
					}});
			}
		} else {
			Log.w(getName(),
					"Oooops, paying now. Skip this pay call.");
		}
	}

	@Override
	public void onResult(int resultCode, String billingIndex,
			Object obj) {
		if ( resultCode == 1) {
			onBillingSuccess(billingIndex);
		} else if ( resultCode == 2 ) {
			onBillingFail(billingIndex);
		} else if (resultCode == 3) {
			onUserOperCancel(billingIndex);
		} else {
			Log.d(TAG,"What the fuck result it is " + resultCode + " "+ billingIndex );
		}
	}
	
		
	public void onBillingSuccess(String paycode) {
		Log.d(getName(), "onBillingSuccess:" + paycode);
		finishBilling();
		if (trackActivation) {
			final SharedPreferences.Editor editor = AppManager.getActivity()
					.getPreferences(Context.MODE_PRIVATE).edit();
			editor.putBoolean(
					"activateflag_" + AppManager.getTelephonyManager().getDeviceId()
							+ "_" + paycode, true);
			editor.commit();
		}
		MessageDispatcher.postEvent(47887, new String[] {
				"CMBillingSuccess",
				"total",
				AppManager.getAppName() + "_" + this.feeId
						+ paycode, "应用名称",
				AppManager.getAppName(), "uid",
				AppManager.getUserId(), "Index", paycode });

		restoreGame();
	}

	public void onBillingFail(String paycode) {

		Log.d(getName(), "onBillingFail:" + paycode);
		fail();
		AppManager.showToast("计费失败",
				Toast.LENGTH_LONG);

		MessageDispatcher.postEvent(47887,
				new String[] { "CMBillingFail", "Index", paycode,
						"应用名称", AppManager.getAppName(), "uid",
						AppManager.getUserId() });

		if (trackActivation) {
			AppManager.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					AppManager.quit();
				}
			}, 2000);
		} else {
			restoreGame();
		}
	}

	public void onUserOperCancel(String paycode) {
		Log.d(getName(), "onUserOperCancel:" + paycode);
		fail();
		AppManager.showToast("取消计费",
				Toast.LENGTH_LONG);

		MessageDispatcher.postEvent(47887, new String[] {
				"CMBillingCancel",
				"应用名称",
				AppManager.getAppName(),
				"uid",
				AppManager.getUserId(), "Index", paycode });

		if (trackActivation) {
			AppManager.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					AppManager.quit();
				}
			}, 2000);
		} else {
			restoreGame();
		}
	}
	public void finishBilling() {
		this.paying = false;

		MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(15391745, null));
		MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(61698, this));
	}

	public void fail() {
		this.paying = false;
		MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(15391746, null));
		MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(61699, this));
	}
}
