package tech.brisavik.sdk.core;

import androidx.multidex.MultiDexApplication;

/**
 * Same as PCSDKApplication, but for apps that need MultiDex support.
 */
public abstract class PCSDKMultiDexApplication extends MultiDexApplication {

	private PCSDK sdk;

	@Override
	public void onCreate() {
		// MultiDexApplication sets up the extra dex files before this point, so SDK classes can be
		// loaded.
		super.onCreate();
		this.sdk = new PCSDK();
		sdk.init(this);
	}

	@Override
	public void onTerminate() {
		// Frees key handles before the application finishes terminating.
		sdk.destroy();
		super.onTerminate();
	}

	/**
	 * Returns the instance of {@see PCSDK} initialized in {@see #onCreate()}.
	 *
	 * @return The instance of {@see PCSDK} which should be used to access all the PCSDK features.
	 */
	public PCSDK getPCSDK() {
		return sdk;
	}

}
