package tech.brisavik.sdk.core;

import android.app.Application;

/**
 * A base Application class that creates and initializes an instance of {@see PCSDK} class,
 * which is used to access all the features of the library.
 */
public abstract class PCSDKApplication extends Application {

	private PCSDK sdk;

	@Override
	public void onCreate() {
		// super.onCreate() runs first so the Application context is ready before init() uses it.
		super.onCreate();
		this.sdk = new PCSDK();
		sdk.init(this);
	}

	@Override
	public void onTerminate() {
		// onTerminate is only called on emulated processes, so destroy() is not guaranteed to run
		// on devices.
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
