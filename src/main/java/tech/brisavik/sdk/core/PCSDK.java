/*
 * Sets up and holds one shared SDK object: init stores the context in the static instance, builds
 * the helper managers and the time corrector, starts API initialization and, through a main-thread
 * post, subscribes to the process lifecycle. Foreground and background events then drive resumeSdk
 * and pauseSdk, which prune or save the key cache and refresh or stop device info. Near its end,
 * init checks the device for root and for high-risk apps and sends one event per stored user that
 * collects events. Methods that read the context need init to have run first, while
 * postToCallbackThread runs callbacks inline until then.
 */
package tech.brisavik.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PCSDK implements LifecycleObserver {

	// Assigned only in init; until then getInstance returns null and postToCallbackThread runs
	// callbacks on the calling thread.
	private static PCSDK instance;
	// Toggled by the lifecycle callbacks through pauseSdk and resumeSdk, and read through
	// isPaused.
	private boolean paused = false;
	protected boolean destroyed;

	private Context context;
	// init sets this to true, so a call to setCallbacksInvokedInMainThread made before init is
	// overwritten.
	private boolean callbacksInvokedInMainThread;
	// Reset to false by init, so setFixedApiVersion takes effect only when called after init.
	boolean fixedApiVersion;

	// Bit flags for setLogLevel that can be combined, e.g. PC_LOG_DEBUG | PC_LOG_VERBOSE gives 1 |
	// 4 = 5.
	public static final int PC_NO_LOGGING = 0;
	public static final int PC_LOG_DEBUG = 1;
	public static final int PC_LOG_KEY_VALUES = 1 << 1;
	public static final int PC_LOG_VERBOSE = 1 << 2;
	// Exempts these packages from the permission-based check in getSpyAppsList only; the
	// TeamViewer check does not consult this list.
	private final List<String> trustedPackages = new ArrayList<String>() {{
		add("com.sec.android.easyMover");
		add("com.google.android.apps.nbu.files");
		add("com.kaspersky.kes");
		add("com.kms.free");
		add("com.huawei.appmarket");
		add("com.huawei.hwid");
	}};
	// Packages reported by getSpyAppsList whatever permissions they request and whether or not
	// they are system apps.
	private final List<String> teamViewerPackages = new ArrayList<String>() {{
		add("com.teamviewer.quicksupport.market");
		add("com.teamviewer.host.market");
		add("com.teamviewer.pilot");
	}};
	// True when the FLAG_SYSTEM bit is set in the application flags.
	private boolean isSystemApp(PackageInfo pInfo){
		return (pInfo.applicationInfo.flags &   ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static PCSDK.PCQRType analyzeQRValue(String qr) {
		return PCHelper.detectQrType(qr);
	}

	// Fires on the process-wide ON_START, once the observer that init posts to the main thread has
	// been added.
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	private void startApp(){
		PcLogger.info("Lifecycle", "App in foreground");
		this.resumeSdk();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	private void stopApp(){
		PcLogger.info("Lifecycle", "App in background");
		this.pauseSdk();
	}

	// Needs the context from init. Only Error is caught and logged, leaving the result false; an
	// Exception from the root check propagates to the caller.
	public boolean checkRoot() {
		PcLogger.info("PCSDK-SDK", "   --- checkRoot started");
		boolean result = false;
		RootBeer rc = new RootBeer(context);
		rc.setLogging(PcLogger.enabled);
		try {
			result = rc.isRooted();
		} catch (Error e) {
			PcLogger.error("PCSDK-SDK", "Caught exception while checking root", e);
		}

		return result;
	}

	public void clearCaches(){
		// list() returns null when the cache directory cannot be listed, which is handled as
		// having no files.
		String[] cacheFiles = context.getCacheDir().list();
		if (cacheFiles == null) {
			PcLogger.info("PCSDK-SDK","No files in cache dir");
			return;
		}

		for (String fileName : cacheFiles) {
			PcLogger.info("PCSDK-SDK","File in cache: " + fileName);
			// Deletes only files ending in .tbd, the suffix PCTransaction uses for its stored
			// binary data; other cache files are kept.
			if (fileName.endsWith(".tbd")) {
				PcLogger.info("PCSDK-SDK","Deleted: " + new File(context.getCacheDir(), fileName).delete());
			}
		}
	}


	void pauseSdk(){
		PcLogger.info("PCSDK-SDK", "pause...");
		paused = true;
		// One timestamp is shared by the key save and by the device info update time, so both
		// record the same pause moment.
		long now = System.currentTimeMillis();
		KeyCache.saveKeys(now);
		DeviceInfo.getInstance().stopLocationUpdates();
		DeviceInfo.getInstance().setLastUpdateTime(now);
	}

	/**
	 * Called when you want to destroy the application and should free all PCSDK resources. For Apps relying on {@see PCSDKApplication},
	 * this is called automatically from the Android {@see Application.onTerminate()} callback.
	 */
	public void destroy(){
		PcLogger.info("PCSDK-SDK", "   --- destroying...");
		destroyed = true;
		PCUsersManager.freeAllKeysHandles();
	}

	void resumeSdk(){
		PcLogger.info("PCSDK-SDK","   --- resuming...");
		paused = false;
		// The resume time is used both to drop expired keys and to decide whether device info
		// needs refreshing.
		long now = System.currentTimeMillis();
		KeyCache.pruneExpired(now);
		DeviceInfo.getInstance().refreshIfStale(now);
	}

	public long getRealTime() {
		return PCHelper.timeInfo.getCorrectedTimeMillis();
	}

	// Builds a map from package name to app label, combining two independent tests per package; a
	// package matching both is stored once, since the second put overwrites the same key.
	public HashMap<String, String> getSpyAppsList() {
		PcLogger.info("PCSDK-SDK", "   --- getSpyAppsList started");
		HashMap<String, String> packageMap = new HashMap<>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> appInfoList =
				pm.getInstalledPackages(PackageManager.GET_PERMISSIONS |
						PackageManager.GET_PROVIDERS);
		for (PackageInfo pInfo : appInfoList) {
			if (pInfo == null) {
				continue;
			}
			if (pInfo.requestedPermissions != null) {
				// The host app's own package is skipped only by the permission test; this continue
				// also skips the TeamViewer test for it.
				if(pInfo.packageName.equals(context.getPackageName())){
					continue;
				}
				List<String> permissionlist = Arrays.asList(pInfo.requestedPermissions);
				// Reported only when both PACKAGE_USAGE_STATS and SYSTEM_ALERT_WINDOW are
				// requested; the following if is this if's body, so the package must also be
				// neither trusted nor a system app.
				if (permissionlist.contains(Manifest.permission.PACKAGE_USAGE_STATS) &&
						permissionlist.contains(Manifest.permission.SYSTEM_ALERT_WINDOW))
				if (!trustedPackages.contains(pInfo.packageName) && !isSystemApp(pInfo)) {
					final String applicationName =
							pm.getApplicationLabel(pInfo.applicationInfo).toString();
					packageMap.put(pInfo.packageName, applicationName);
					PcLogger.info("PCSDK-SDK","getSpyAppsList():package = " + pInfo.packageName
							+ ", applicationName = " + applicationName);
				}
			}
			// Runs even when requestedPermissions is null, so listed TeamViewer packages are
			// reported regardless of their permissions.
			if (teamViewerPackages.contains(pInfo.packageName)) {
				final String applicationName =
						pm.getApplicationLabel(pInfo.applicationInfo).toString();
				packageMap.put(pInfo.packageName, applicationName);
				PcLogger.info("PCSDK-SDK","getSpyAppsList():package = " + pInfo.packageName
					+ ", applicationName = " + applicationName);
			}
		}
		PcLogger.info("PCSDK-SDK", "   --- getSpyAppsList finished");
		return packageMap;
	}

	public void init(Context context){
		PcLogger.info("PCSDK-SDK", "   --- init started");
		this.context = context;
		// The instance is published before the managers below are constructed and before any
		// callback can be posted.
		instance = this;
		new InteractionManager(context);
		new PCStorageManager(context);
		new DeviceInfo();
		new PCAutoSigner(context);
		CryptoStoreUtils.prepareKey(context);
		// The shared time corrector must be assigned before ApiInitializer receives it, and
		// getRealTime reads it afterwards.
		PCHelper.timeInfo = new TimeCorrector(context);
		ApiInitializer apiInitializer = new ApiInitializer(PCHelper.timeInfo);

		apiInitializer.start(PCHelper.syncListener);

		this.callbacksInvokedInMainThread = true;
		this.fixedApiVersion = false;
		// Adding a lifecycle observer must happen on the main thread, so it is posted to the main
		// looper; init can then be called from any thread.
		final Handler handler = new Handler(context.getMainLooper());
		handler.post(() -> {
			ProcessLifecycleOwner.get()
					.getLifecycle()
					.addObserver(this);
		});

		PcLogger.info("PCSDK-SDK", "Checking root access on the device");
		// The root check and the app scan below run synchronously on the thread that called init.
		boolean rootDetected = checkRoot();

		if (rootDetected) {
			PcLogger.warn("PCSDK-SDK", "Root access is detected");
			List<PCUser> userList = PCUsersManager.listStorage();
			if (userList.size() > 0) {
				PcLogger.info("PCSDK-SDK", "Storage is not empty, trying to send event RootDetected for each key");
				for (PCUser user : userList) {
					// Users whose event collection is off get no event; every other stored user
					// gets a separate asynchronous send.
					if (!user.isCollectEvents())
						continue;
					InteractionManager.getInstance().sendEvent(user,
							new PCEvent(PCEvent.Type.RootDetected), new PCNetCallback() {
								@Override
								public void success() {
									PcLogger.info("PCSDK-SDK",
											"Event about the root access for user " + user.userId
													+ " was registered");
								}

								@Override
								public void error(PCNetError error) {
				PcLogger.warn("PCSDK-SDK",
						"Could not send event about the root access for user " + user.userId + ": " +
								(error == null ? "unknown reason" : error.getMessage()));
								}
							});
				}
			}
		}

		PcLogger.info("PCSDK-SDK", "Checking high risk apps on the device");
		HashMap<String, String> packageMap = getSpyAppsList();
		if (!packageMap.isEmpty()){
			PcLogger.warn("PCSDK-SDK", "High risk apps were found on the device");
			List<PCUser> userList = PCUsersManager.listStorage();
			if (userList.size() > 0) {
				PcLogger.info("PCSDK-SDK", "Storage is not empty, trying to send event HighRiskAppsDetected for each key");
				for (PCUser user : userList) {
					if (!user.isCollectEvents())
						continue;
					InteractionManager.getInstance().sendEvent(user,
							new PCEvent(PCEvent.Type.HighRiskAppsDetected, packageMap),
							new PCNetCallback() {
								@Override
								public void success() {
									PcLogger.info("PCSDK-SDK",
											"Event about detection of high risk apps for user " + user.userId
													+ " was registered");
								}
								@Override
								public void error(PCNetError error) {
									PcLogger.warn("PCSDK-SDK",
											"Could not send event about detection of high risk apps for user " +
													user.userId + ": " +
													(error == null ? "unknown reason" : error.getMessage()));
								}
							});
				}
			}
		}

		PcLogger.info("PCSDK-SDK","   --- init finished");
	}


	/**
	 * Sets a logger that receives the log output of the SDK.
	 *
	 * @param alternativeLogger An instance of AlternativeLogger. To disable it, pass null instead.
	 */
	public void setAlternativeLogger(AlternativeLogger alternativeLogger){
		// Passing null restores the default PcLogger.sink instead of leaving no logger.
		if (alternativeLogger == null) {
			PcLogger.platformLogger = PcLogger.sink;
		} else {
			PcLogger.platformLogger = alternativeLogger;
		}
	}

	/**
	 * Defines whether the API version used by the SDK is fixed.
	 *
	 * @param fixed `true` if you need to fix the API version
	 */
	public void setFixedApiVersion(boolean fixed) {
		PcLogger.info("PCSDK-SDK", "API version is fixed: " + fixed);
		this.fixedApiVersion = fixed;
	}

	/**
	 * Defines how long PCUser methods working in another thread wait for the operation to be
	 * processed in background before they time out. Only non-negative values are accepted.
	 *
	 * @param timeout Amount of time to wait for the async operation to be processed.
	 */
	public void setHandlesBackgroundTimeout(int timeout) {
		// Negative values are ignored and the previous timeout stays; zero is accepted.
		if (timeout >= 0)
			PCHelper.TIMEOUT_MS = timeout;
	}
	public void setLogLevel(int level){
		PcLogger.setFlags(level);
	}

	// Runs the callback inline when there is no instance or context, when main-thread delivery is
	// off, when there is no main looper or thread, or when already on the main thread; otherwise
	// it is posted to the main looper and runs later. E.g. a call from a network thread after init
	// with the default flag is posted.
	protected static void postToCallbackThread(Runnable run) {
		PCSDK sdk = getInstance();
		if (sdk == null || sdk.context == null || !sdk.areCallbacksInvokedInMainThread()) {
			run.run();
			return;
		}
		Context context = sdk.context;
		Looper looper = context.getMainLooper();
		if (looper == null || looper.getThread() == null || looper.getThread().equals(Thread.currentThread())) {
			run.run();
		} else {
			PcLogger.debug("PCSDK-SDK", "Posting callback execution to a main thread");
			Handler mainThreadHandler = new Handler(PCSDK.getInstance().context.getMainLooper());
			mainThreadHandler.post(run);
		}
	}

	protected static PCSDK getInstance() {
		return instance;
	}

	public static String getVersion(){
		return "5.5.307";
	}

	protected boolean isPaused() {
		return paused;
	}

	public enum PCQRType {
		PCUser,
		PCTransaction,
		PCRestoreRequisites,
		PCLogin,
		PCeKYC,
		None
	}

	public boolean areCallbacksInvokedInMainThread() {
		return callbacksInvokedInMainThread;
	}

	public Context getContext() {
		return context;
	}

	// No-ops; pausing and resuming are driven by the lifecycle observer registered in init.
	@Deprecated
	public void pause() {}

	@Deprecated
	public void resume() {}

	public void setCallbacksInvokedInMainThread(boolean callbacksInvokedInMainThread) {
		this.callbacksInvokedInMainThread = callbacksInvokedInMainThread;
	}
}
