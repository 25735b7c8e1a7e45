package zalsalio.cmcc02;

import android.app.Application;

public class CmgameApplication extends Application {

	@Override
	public void onCreate() {

		System.loadLibrary("megjb");

	};

}
