package tech.brisavik.sdk.core;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This provides data and methods to get device data
 */
public final class DeviceInfo {
	static DeviceInfo instance;

	WifiManager wifiManager;
	WifiInfo wifiInfo;
	TelephonyManager telephonyManager;
	WindowManager windowManager;
	Sensor sensor;

	SensorInfo sensorInfo;
	SimInfo simInfo;
	WifiDetails wifiDetails;
	Device device;
	App app;
	MemoryStats memoryStats;
	LocationTracker locationTracker;

	/**
	 * Creating an instance replaces the static one returned by getInstance. Session and event ids
	 * are created at once, so eventJson works before initSubsystems.
	 */
	public DeviceInfo() {
		instance = this;
		locationTracker = new LocationTracker();
		generateSessionId();
		generateEventId();
	}

	public static String getFullDeviceInfo()  {
		// The value 24 is passed straight to deviceInfoJson. Whether the "sim" and "location"
		// sections appear depends on StatusFlags.isBit3 and isBit4 for this value.
		JSONObject ret = getInstance().deviceInfoJson(24);

		// deviceInfoJson returns null when any step throws, so callers get "{}" instead of null.
		if (ret!=null){
			return ret.toString();
		}

		return "{}";
	}

	protected static DeviceInfo getInstance(){
		return instance;
	}

	int getSdkVersion(){
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Sensor info
	 */

	float getSensorMaxRange(){
		return sensor != null ? sensor.getMaximumRange() : 0;
	}

	float getSensorMinDelay(){
		return sensor != null ? sensor.getMinDelay() : 0;
	}

	String getSensorName(){
		return sanitize(sensor != null ? sensor.getName() : null);
	}

	float getSensorResolution(){
		return sensor != null ? sensor.getResolution() : 0;
	}

	int getSensorType(){
		return sensor != null ? sensor.getType() : 0;
	}

	String getSensorVendor(){
		return sanitize(sensor != null ? sensor.getVendor() : null);
	}

	int getSensorVersion(){
		return sensor != null ? sensor.getVersion() : 0;
	}

	String getSimOperator(){
		return sanitize(telephonyManager != null ? telephonyManager.getSimOperatorName() : null);
	}

	String getSimCountry(){
		return sanitize(telephonyManager != null ? telephonyManager.getSimCountryIso() : null);
	}

	int getSimCount(){
		int ret = 0;
		if (telephonyManager != null){
			// getPhoneCount is used below API 30 (R), and getActiveModemCount from R on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
				ret = telephonyManager.getPhoneCount();
			} else {
				ret = telephonyManager.getActiveModemCount();
			}
		}
		return ret;
	}

	boolean isRoaming(){
		return telephonyManager != null && telephonyManager.isNetworkRoaming();
	}

	String getMmsUrl() {
		return sanitize(telephonyManager != null ? telephonyManager.getMmsUAProfUrl(): null);
	}

	String getMmsUserAgent() {
		return sanitize(telephonyManager != null ? telephonyManager.getMmsUserAgent(): null);
	}

	/**
	 *
	 * WIFI INFORMATION
	 *
	 */

	String getSsid(){
		// Android reports the SSID wrapped in double quotes, so every quote is removed. sanitize
		// already turns null into "", so replaceAll never sees null.
		return sanitize(wifiManager != null && wifiInfo != null ? wifiInfo.getSSID() : null).replaceAll("\"","");
	}

	String getNetworkOperator(){
		return sanitize(telephonyManager != null ? telephonyManager.getNetworkOperatorName(): null);
	}

	String getNetworkCountry(){
		return sanitize(telephonyManager != null ? telephonyManager.getNetworkCountryIso(): null);
	}

	String getNetworkMacAddress() {
		String macAddress = null;

		try {
			// The MAC is kept only for the interface named "wlan0". Interfaces with no hardware
			// address are skipped, and on any exception the result is "".
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				byte[] hardwareAddress = ni.getHardwareAddress();

				if (hardwareAddress == null || hardwareAddress.length == 0) {
					continue;
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : hardwareAddress) {
					// Each byte becomes two hex digits and a colon, for example
					// "AA:BB:CC:DD:EE:FF:". The trailing colon is removed below.
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				String ni_mac = res1.toString();
				if (ni.getName().equals("wlan0")) {
					macAddress = ni_mac;
				}
			}
		} catch (Exception ex) {
		}
		return  sanitize(macAddress);
	}


	String getWifiMacAddress(){
		return sanitize(wifiManager != null && wifiInfo != null ? wifiInfo.getMacAddress(): null);
	}
	
	/** END OF WIFI INFORMATION */
	
	String getMacAddress(){
		return getNetworkMacAddress();
	}
	
	String getIpAddress(){
		return sanitize(wifiManager != null && wifiInfo != null ? formatIpAddress(wifiInfo.getIpAddress()): null);
	}


	// device info
	String getProduct(){
		return sanitize(Build.PRODUCT);
	}

	String getAppName(){
		// A missing context or package manager returns null. An unknown package gives "".
		if (PCSDK.getInstance().getContext() == null) return null;
		PackageManager appContext = PCSDK.getInstance().getContext().getPackageManager();

		if (appContext == null) return null;

		ApplicationInfo appInfo = null;
		try {
			appInfo = appContext.getApplicationInfo(PCSDK.getInstance().getContext().getApplicationInfo().packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {}


		// The label is cast to String. A CharSequence of another type would throw here.
		String ret = appInfo != null ? (String) appContext.getApplicationLabel(appInfo) : "";
		return sanitize(ret);
	}

	String getRadioVersion(){
		return sanitize(Build.getRadioVersion());
	}

	String getModel(){
		return sanitize(Build.MODEL);
	}

	String getDevice() {
		return sanitize(Build.DEVICE);
	}
	
	String getBoard() {
		return sanitize(Build.BOARD);
	}
	
	String getDisplay() {
		return sanitize(Build.DISPLAY);
	}
	
	String getBuildBrand() {
		return sanitize(Build.BRAND);
	}

	String getHost(){
		return sanitize(Build.HOST);
	}

	long getBuildTime(){
		return Build.TIME;
	}

	String getUser(){
		return sanitize(Build.USER);
	}

	String getCodename(){
		return sanitize(Build.VERSION.CODENAME);
	}
	
	String getFingerprint(){
		return sanitize(Build.FINGERPRINT);
	}

	String getHardware(){
		return sanitize(Build.HARDWARE);
	}

	String getManufacturer(){
		return sanitize(Build.MANUFACTURER);
	}
	
	String getName(){
		String ret = null;
		try {
			// On API 31 and above, reading the adapter name needs BLUETOOTH_CONNECT. Without it,
			// the name is "". Any failure, such as a missing adapter, also gives "".
			if (Build.VERSION.SDK_INT>=31 && android.content.pm.PackageManager.PERMISSION_GRANTED!= ContextCompat.checkSelfPermission( PCSDK.getInstance().getContext(), android.Manifest.permission.BLUETOOTH_CONNECT)) {
				PcLogger.warn("DeviceInfo","No permission granted to read bluetooth name");
			}else{
				BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) PCSDK.getInstance().getContext().getSystemService(
						Context.BLUETOOTH_SERVICE)).getAdapter();
				ret = mBluetoothAdapter.getName();
			}
		}catch(Exception e){
			PcLogger.error("DeviceInfo","Caught exception wile trying to get device name from bluetooth",e);
		}
		if (ret == null){
			ret = "";
		}
		return ret;
	}
	
	String getReleaseVersion(){
		return sanitize(Build.VERSION.RELEASE);
	}

	String getOsVersion(){
		return sanitize(Build.VERSION.RELEASE);
	}

	HashMap<String, String> getCpuInfo() {
		HashMap<String, String> map = new HashMap<String, String>();

		try {
			FileReader fstream = new FileReader("/proc/cpuinfo");
			BufferedReader in = new BufferedReader(fstream, 8192);
			String line;

			while ((line = in.readLine()) != null) {
				// Line should be: "Name     : Value"
				String[] data = line.split(":\\s+");
				if (data.length > 1) {
					map.put(data[0].trim(), data[1]);
				}
			}

			in.close();
		} catch (Exception ex) {
			PcLogger.error("DeviceInfo","Cannot get CPU info",ex);
		}

		return map;
	}

	int getAppVersionCode(){
		int ret = 0;
		try {
			ret = PCSDK.getInstance().getContext().getPackageManager().getPackageInfo(PCSDK.getInstance().getContext().getPackageName(), 0).versionCode;
		} catch (Exception ex) {}
		return ret;
	}

	String getAppVersionName(){
		String ret = "";
		try {
			ret = PCSDK.getInstance().getContext().getPackageManager().getPackageInfo(PCSDK.getInstance().getContext().getPackageName(), 0).versionName;
		} catch (Exception ex) {
			PcLogger.error("DeviceInfo","Caught exception while trying to get app version",ex);
		}
		return sanitize(ret);
	}

	String getPackageName4(){
		return sanitize(PCSDK.getInstance().getContext().getPackageName());
	}

	/**
	 * Every string getter goes through this, so callers get "" instead of null and never see
	 * surrounding whitespace.
	 */
	String sanitize(String str){
		if (str == null){
			return "";
		}
		return str.trim();
	}

	String getUserAgent(){
		String ret = null;
		if (PCSDK.getInstance().getContext() != null){
			String defaultUserAgent = System.getProperty("http.agent");
			// The WebView user agent and the "http.agent" property are joined with "__".
			ret = WebSettings.getDefaultUserAgent(PCSDK.getInstance().getContext())+"__"+defaultUserAgent;
		}
		return  sanitize(ret);
	}

	String getBootloader(){
		return sanitize(Build.BOOTLOADER);
	}
	
	String getTimeZone(){
		return sanitize(java.util.TimeZone.getDefault().getID());
	}
	
	String getLocale(){
		return sanitize(PCSDK.getInstance().getContext() != null ? PCSDK.getInstance().getContext().getResources().getConfiguration().locale.getLanguage() : null);
	}
	
	String getDefaultBrowser(){
		String ret = null;
		if (PCSDK.getInstance().getContext() != null){
			Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
			ResolveInfo resolveInfo = PCSDK.getInstance().getContext().getPackageManager().resolveActivity(openBrowser, PackageManager.MATCH_DEFAULT_ONLY);
			ret = resolveInfo != null ? resolveInfo.activityInfo.packageName : null;
		}
		return sanitize(ret);
	}
	
	String getDefaultSms(){
		String ret = null;
		if (PCSDK.getInstance().getContext() != null){
			// The send intent is pinned to the default SMS package when there is one. Otherwise it
			// resolves to whatever handles plain-text sharing.
			String defaultApplication = Telephony.Sms.getDefaultSmsPackage(PCSDK.getInstance().getContext());
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, "content");

			if (defaultApplication != null) {
				intent.setPackage(defaultApplication);
			}

			ResolveInfo resolveInfo = PCSDK.getInstance().getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			ret = resolveInfo != null ? resolveInfo.activityInfo.packageName : null;
		}
		return sanitize(ret);
	}

	List<String> getCertificates(){
		List<String> ret = new ArrayList<String>();
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			if (ks != null) {
				ks.load(null, null);
				Enumeration<String> aliases = ks.aliases();
				String alias;
				X509Certificate cert;
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					cert = (X509Certificate) ks.getCertificate(alias);
					// Only certificates whose issuer name contains "user" are kept, matched on the
					// issuer name string. A failure while loading the store gives an empty list.
					if (cert.getIssuerDN().getName().contains("user")){
						ret.add(cert.getIssuerDN().getName());
					}
				}
			}
		}catch(Exception e){
			PcLogger.error("DeviceInfo","Cannot get installed certificates",e);
		}
		return ret;
	}

	long getTotalRamSize(){
		long ret = 0;
		ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();

		if (activityManager != null) {
			activityManager.getMemoryInfo(mem_info);
			ret = mem_info.totalMem;
		}

		// a reported value is replaced by MemTotal from /proc/meminfo
		if (ret != 0){
			RandomAccessFile reader;
			String load;
			try {
				reader = new RandomAccessFile("/proc/meminfo", "r");
				load = reader.readLine();

				// Keep only the digits of the first line
				ret = Integer.parseInt(load.replaceAll("\\D+", ""));
				reader.close();
			} catch (IOException ex) {}
		}

		return ret;
	}

	protected void setLastUpdateTime(long currentTimeMillis) {
		this.lastUpdateTime = currentTimeMillis;
	}

	/**
	 * Only the session id is renewed once PCHelper.TIMEOUT_MS has passed since the last update.
	 * The event id is created once, in the constructor.
	 */
	protected void refreshIfStale(long time) {
		if (time - this.lastUpdateTime >= PCHelper.TIMEOUT_MS){
			generateSessionId();
		}
	}

	/**
	 * The int holds the address with its lowest byte first. For example, 0x0100A8C0 gives
	 * 192.168.0.1.
	 */
	String formatIpAddress(int ipAddress) {
		return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
				+ ((ipAddress >> 16) & 0xFF) + "."
				+ ((ipAddress >> 24) & 0xFF);
	}
	
	String getAndroidId(){
		String androidId = null;

		try {
			if (PCSDK.getInstance().getContext() != null) {
				androidId = Settings.Secure.getString(PCSDK.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}catch(Exception e){}
		return sanitize(androidId);
	}

	boolean isExternalStorageMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	long getExternalStorageSize(){
		long ret = 0;
		// External size is 0 unless storage reports MEDIA_MOUNTED. Both sizes are block count
		// times block size, in bytes.
		if (isExternalStorageMounted()){
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			ret = stat.getBlockCountLong() * blockSize;
		}
		return ret;
	}
	
	long getInternalStorageSize(){
		File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSizeLong();
	    return stat.getBlockCountLong() * blockSize;
	}


	//field tracing related code
	String eventId;
	protected void generateEventId(){
		eventId = UUID.randomUUID().toString();
	}

	String sessionId;
	void generateSessionId(){
		sessionId = UUID.randomUUID().toString();
	}


	/**
	 * The system managers must be assigned before the section objects are built, because their
	 * constructors read these fields through the getters. A manager left null because a permission
	 * is missing makes its getters fall back to "" or 0.
	 */
	protected void initSubsystems(){
		if (PCSDK.getInstance().getContext() != null){
			PermissionChecker permissionChecker = new PermissionChecker(PCSDK.getInstance().getContext());

			wifiManager = (WifiManager) PCSDK.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager!=null) {
				if (permissionChecker.hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
					wifiInfo = wifiManager.getConnectionInfo();
				}
			}
			if (permissionChecker.hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
				telephonyManager = (TelephonyManager) PCSDK.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
			}
			if (permissionChecker.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)||permissionChecker.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
				locationManager = (LocationManager) PCSDK.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
			}
			activityManager = (ActivityManager) PCSDK.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
			windowManager = (WindowManager) PCSDK.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			SensorManager sensorManager = (SensorManager) PCSDK.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				sensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
		}
		this.sensorInfo = new SensorInfo(this);
		this.simInfo = new SimInfo(this);
		this.wifiDetails = new WifiDetails(this);
		this.device = new Device(this);
		this.app = new App(this);
		this.memoryStats = new MemoryStats(this);
		// locationManager stays null when neither location permission is held. startTracking then
		// only logs and keeps the previous coordinates.
		this.locationTracker.startTracking(locationManager);
	}


	ActivityManager activityManager;
	LocationManager locationManager;
	boolean hasSensor(){
		return sensor != null;
	}
	/**
	 * This removes this listener, the one registered in startTracking. It does nothing when
	 * location was never permitted.
	 */
	protected void stopLocationUpdates(){
		if (locationManager != null && locationTracker != null) {
			locationManager.removeUpdates(locationTracker);
		}
	}

	long lastUpdateTime;
	long cacheTime = 0;
	JSONObject cachedInfo = null;
	public JSONObject deviceInfoJson( int flags) {
		JSONObject ret = null;
		try {
			long deviceTime = new Date().getTime();

			// A cached result younger than 10 minutes (60 * 10 * 1000 = 600000 ms) is returned as
			// is, so nothing below runs again, the session is not touched and the location fields
			// stay as they were at that snapshot.
			if (deviceTime - this.cacheTime <= 60 * 10 * 1000 && this.cachedInfo != null) {
				PcLogger.debug("DeviceInfo", "device info taken from cache: " + this.cachedInfo.toString());
				return this.cachedInfo;
			}

			// This runs on every cache miss. It rebuilds all the managers and section objects and
			// asks for location updates again for the same listener.
			this.initSubsystems();

			ret = new JSONObject();
			ret.put("device", this.device.toJson());
			ret.put("app", this.app.toJson());
			if (StatusFlags.isBit3(flags)) {
				ret.put("sim", this.simInfo.toJson());
			}
			ret.put("wifi", this.wifiDetails.toJson());
			// When no accelerometer is present, the sensor section is an empty object, not zero
			// values.
			ret.put("sensor", sensorInfo.available ? this.sensorInfo.toJson() : new JSONObject());
			ret.put("memory", this.memoryStats.toJson());
			if (StatusFlags.isBit4(flags)) {
				ret.put("location", this.locationTracker.toJson());
			}
			PcLogger.debug("DeviceInfo", "device info updated: " + ret.toString());
			this.cachedInfo = ret;
			this.cacheTime = deviceTime;

		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}


	public JSONObject eventJson( int type) {
		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject();
			// Type 3 uses snake_case keys ("device_event_id", "session_id"). Every other type uses
			// the camelCase keys.
			if (type==3){
				jsonObject.put("device_event_id", eventId);
			}else{
				jsonObject.put("eventID", eventId);
			}
			jsonObject.put("device_time", System.currentTimeMillis());
			if (type==3){
				jsonObject.put("session_id", sessionId);
			}else{
				jsonObject.put("sessionID", sessionId);
			}
		} catch (Exception ex) {
			return null;
		}
		PcLogger.debug("DeviceInfo","   event: "+jsonObject.toString());
		return jsonObject;
	}

	protected static class App {
		String versionName;
		Integer versionCode;
		String packageName;
		String appName;

		App(DeviceInfo d){
			this.versionName = d.getAppVersionName();
			this.versionCode = d.getAppVersionCode();
			this.packageName = d.getPackageName4();
			this.appName = d.getAppName();
		}

		Integer getVersionCode() {
			return versionCode;
		}

		protected String getVersionName() {
			return versionName;
		}

		protected String getPackageName5() {
			return packageName;
		}

		String getAppName() {
			return appName;
		}

		JSONObject toJson(){
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject();
				jsonObject.put("appVersionName", this.getVersionName());
				jsonObject.put("appVersionCode", this.getVersionCode());
				jsonObject.put("packageName", this.getPackageName5());
				jsonObject.put("appName", this.getAppName());
			} catch (Exception ex) {
				PcLogger.error("DeviceInfo","Cannot convert app data to JSON",ex);
				return null;
			}
			return jsonObject;
		}
	}
	protected static class Device {
		String name;
		String model;
		String deviceId;
		String product;
		String bootloader;
		String fingerprint;
		String buildBrand;
		String buildHost;
		long buildTime;
		String buildUser;
		String osVersion;
		int sdkVersion;
		int screenHeight;
		int screenWidth;
		String releaseVersion;
		String device;
		String hardware;
		String board;
		String timeZone;
		String defaultBrowser;
		String defaultSms;
		String radioVersion;
		boolean simulator;
		boolean root;
		String manufacturer;
		String locale;
		String screenDensity;
		String codename;
		String displayVersion;
		String cpu;
		List<String> certificates;

		Device(DeviceInfo d){
			this.releaseVersion = d.getReleaseVersion();
			this.codename = d.getCodename();
			this.manufacturer = d.getManufacturer();
			this.model = d.getModel();
			this.name = d.getName();
			this.product = d.getProduct();
			this.fingerprint = d.getFingerprint();
			this.hardware =d.getHardware();
			this.radioVersion = d.getRadioVersion();
			this.device = d.getDevice();
			this.deviceId = d.getAndroidId();
			this.board = d.getBoard();
			this.displayVersion = d.getDisplay();
			this.buildBrand = d.getBuildBrand();
			this.buildHost = d.getHost();
			this.buildTime = d.getBuildTime();
			this.buildUser = d.getUser();
			this.osVersion = d.getOsVersion();
			this.sdkVersion = d.getSdkVersion();
			this.screenDensity = d.getScreenDensity();
			this.screenHeight = d.getScreenHeight();
			this.screenWidth = d.getScreenWidth();
			this.simulator = d.isEmulator();
			this.bootloader = d.getBootloader();
			this.timeZone = d.getTimeZone();
			this.locale = d.getLocale();
			this.defaultBrowser = d.getDefaultBrowser();
			this.defaultSms = d.getDefaultSms();
			this.certificates = d.getCertificates();
			this.root = d.isRooted();
			HashMap<String, String> cpuInfo = d.getCpuInfo();
			StringBuilder sb = new StringBuilder();
			int cnt = 0;
			// The HashMap gives no fixed key order, so the order of the "key=value;..." string can
			// differ between runs. The separator is left off after the last entry.
			for (String key : cpuInfo.keySet()) {
				sb.append(key).append("=").append(cpuInfo.get(key));
				cnt += 1;
				if (cnt < cpuInfo.size()) sb.append(";");
			}
			this.cpu = sb.toString();
		}

		JSONObject toJson(){
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject();
				jsonObject.put("releaseBuildVersion", releaseVersion);
				jsonObject.put("buildVersionCodeName", codename);
				jsonObject.put("manufacturer", manufacturer);
				jsonObject.put("model", model);
				jsonObject.put("name", name);
				jsonObject.put("product",product);
				jsonObject.put("fingerprint", fingerprint);
				jsonObject.put("hardware", hardware);
				jsonObject.put("radioVersion", radioVersion);
				jsonObject.put("device", device);
				jsonObject.put("deviceID", deviceId);
				jsonObject.put("board", board);
				jsonObject.put("displayVersion",displayVersion);
				jsonObject.put("buildBrand", buildBrand);
				jsonObject.put("buildHost",buildHost);
				jsonObject.put("buildTime", buildTime);
				jsonObject.put("buildUser",buildUser);
				// "serial", "IMSI", "simSerial" and "imei" are always sent as empty strings.
				jsonObject.put("serial","");
				jsonObject.put("osVersion", osVersion);
				jsonObject.put("sdkVersion", sdkVersion);
				jsonObject.put("bootloader", bootloader);
				jsonObject.put("screenDensity", screenDensity);
				jsonObject.put("screenHeight", screenHeight);
				jsonObject.put("screenWidth", screenWidth);
				jsonObject.put("simulator", this.simulator?1:0);
				jsonObject.put("timeZone", timeZone);
				jsonObject.put("locale", locale);
				jsonObject.put("defaultBrowser", defaultBrowser);
				jsonObject.put("defaultSms", defaultSms);
				jsonObject.put("cpu", cpu);
				jsonObject.put("root", root?1:0);
				JSONArray array = new JSONArray();
				for (String name:certificates){
					array.put(name);
				}
				jsonObject.put("certificates", array);
			} catch (Exception ex) {
				PcLogger.error("DeviceInfo","Caught exception while constructing JSON for object Device",ex);
				return null;
			}
			return jsonObject;
		}
	}

	static class MemoryStats{
		boolean hasExternalSdCard;
		long totalRam;
		long totalInternalSize;
		long totalExternalSize;
		MemoryStats(DeviceInfo d){
			this.hasExternalSdCard = d.isExternalStorageMounted();
			this.totalRam = d.getTotalRamSize();
			this.totalInternalSize = d.getInternalStorageSize();
			this.totalExternalSize = d.getExternalStorageSize();
		}

		JSONObject toJson(){
			JSONObject jsonObj = null;

			try {
				jsonObj = new JSONObject();
				jsonObj.put("hasExternalSDCard", this.hasExternalSdCard?1:0);
				// The sizes are sent as strings, not numbers.
				jsonObj.put("totalRAM", String.valueOf(this.totalRam));
				jsonObj.put("totalInternalMemorySize", String.valueOf(this.totalInternalSize));
				jsonObj.put("totalExternalMemorySize", String.valueOf(this.totalExternalSize));
			} catch (Exception ex) {
				PcLogger.error("DeviceInfo","Caught exception while creating JSON for object of class Memory",ex);
				return null;
			}
			return jsonObj;
		}


	}
	static class SensorInfo{
		boolean available;
		String name;
		String vendor;
		int version;
		int type;
		float maxRange;
		float minDelay;
		float resolution;
		SensorInfo(DeviceInfo d){
			this.available = d.hasSensor();
			this.name = d.getSensorName();
			this.vendor = d.getSensorVendor();
			this.version = d.getSensorVersion();
			this.type = d.getSensorType();
			this.resolution = d.getSensorResolution();
			this.minDelay = d.getSensorMinDelay();
			this.maxRange = d.getSensorMaxRange();

		}

		JSONObject toJson(){
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject();
				jsonObject.put("name", this.name);
				jsonObject.put("vendor", this.vendor);
				jsonObject.put("version", this.version);
				jsonObject.put("type", this.type);
				jsonObject.put("maxRange", this.maxRange);
				jsonObject.put("minDelay", this.minDelay);
				jsonObject.put("resolution", this.resolution);
			} catch (Exception ex) {
				PcLogger.error("DeviceInfo","Caught exception while creating JSON for object of class Sensor",ex);
				return null;
			}
			return jsonObject;
		}
	}

	static class  SimInfo{
		String phoneType;
		String networkOperatorName;
		String simOperatorName;
		boolean roaming;
		String networkCountryIso;
		String simCountryIso;
		int simCount;
		String mmsUserAgent;
		String mmsUrl;
		SimInfo(DeviceInfo d){
			this.phoneType = d.getPhoneType();
			this.networkOperatorName = d.getNetworkOperator();
			this.simOperatorName = d.getSimOperator();
			this.roaming = d.isRoaming();
			this.networkCountryIso = d.getNetworkCountry();
			this.simCountryIso = d.getSimCountry();
			this.simCount = d.getSimCount();
			this.mmsUserAgent = d.getMmsUserAgent();
			this.mmsUrl = d.getMmsUrl();
		}


		JSONObject toJson(){
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject();
				jsonObject.put("IMSI", "");
				jsonObject.put("phoneType", this.phoneType);
				jsonObject.put("networkOperatorName", this.networkOperatorName);
				jsonObject.put("simOperatorName", this.simOperatorName);
				jsonObject.put("simCountryIso", this.simCountryIso);
				jsonObject.put("networkCountryIso", this.networkCountryIso);
				jsonObject.put("simCount", this.simCount);
				jsonObject.put("simSerial", "");
				jsonObject.put("roaming", this.roaming?1:0);
				jsonObject.put("mmsAgent", mmsUserAgent);
				jsonObject.put("mmsUrl", mmsUrl);
				jsonObject.put("imei", "");
			} catch (Exception ex) {
				PcLogger.error("DeviceInfo","Cannot convert SIM info to JSON",ex);
				return null;
			}
			return jsonObject;
		}

	}

	static class WifiDetails {
		String localIp;
		String ssid;
		String userAgent;
		String macAddress;

		WifiDetails(DeviceInfo d){
			this.localIp = d.getIpAddress();
			this.ssid = d.getSsid();
			this.userAgent = d.getUserAgent();
			this.macAddress = d.getMacAddress();
		}


		JSONObject toJson(){
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject();
				jsonObject.put("macAddress", this.macAddress);
				jsonObject.put("localIp", this.localIp);
				jsonObject.put("SSID", this.ssid);
				jsonObject.put("userAgent", this.userAgent);
			} catch (Exception ex) {
				PcLogger.error("DeviceInfo","Caught exception while composing JSON for object of class Wifi",ex);
				return null;
			}
			return jsonObject;
		}
	}

	static class LocationTracker implements LocationListener{
		double accuracy = 0;
		double latitude=0;
		double longitude=0;
		Location lastLocation = null;

		void startTracking(LocationManager locationManager) {
			// The slots are accuracy, latitude and longitude. A slot still at 0 at the end leaves
			// the stored field unchanged, so a failed lookup keeps the earlier fix.
			Double[] loc = {0.0,0.0,0.0};

			if (locationManager != null){
				String provider;
				Location tmpLocation=null;
				try {
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					provider = locationManager.getBestProvider(criteria, true);
					// The search falls back to the passive provider when no enabled provider meets
					// the fine-accuracy criteria.
					provider = provider != null ? provider : LocationManager.PASSIVE_PROVIDER;
					PcLogger.debug("DeviceInfo","Best provider defined: "+provider);
					tmpLocation = locationManager.getLastKnownLocation(provider);
					if (tmpLocation != null) {
						if (isBetterLocation(tmpLocation,lastLocation)){
							lastLocation = tmpLocation;
							loc[0] = (double) tmpLocation.getAccuracy();
							loc[1] = tmpLocation.getLatitude();
							loc[2] = tmpLocation.getLongitude();
							PcLogger.debug("DeviceInfo","Last known location from "+provider+" is saved: "+loc[0]+";"+loc[1]+";"+loc[2]);
						}else{
							PcLogger.debug("DeviceInfo","Last known location from "+provider+" is worse than existing");
						}
					} else {
						PcLogger.debug("DeviceInfo","Immediate location from "+provider+" is null");
						// If there is no last fix, the search steps down one level: GPS to
						// network, or network to passive. The stepped-down provider is also the
						// one registered for updates below.
						if (provider.equals(LocationManager.GPS_PROVIDER)) {
							provider = LocationManager.NETWORK_PROVIDER;
						} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
							provider = LocationManager.PASSIVE_PROVIDER;
						}
						tmpLocation = locationManager.getLastKnownLocation(provider);
						if (isBetterLocation(tmpLocation,lastLocation)){
							lastLocation = tmpLocation;
							loc[0] = (double) tmpLocation.getAccuracy();
							loc[1] = tmpLocation.getLatitude();
							loc[2] = tmpLocation.getLongitude();
							PcLogger.debug("DeviceInfo","Last known location from "+provider+" is saved: "+loc[0]+";"+loc[1]+";"+loc[2]);
						}else{
							PcLogger.debug("DeviceInfo","Last known location from "+provider+" is worse than existing");
						}
					}
					PcLogger.debug("DeviceInfo",provider+" will be used to receive location updates");
					// Updates arrive at most every 5 minutes (300000 ms) or after 100 m of
					// movement, and are delivered on the main looper.
					locationManager.requestLocationUpdates(provider, 5 * 60 * 1000, 100, LocationTracker.this, Looper.getMainLooper());
				}catch (Exception e){
					PcLogger.error("DeviceInfo","Cannot get location data",e);
				}
			}else{
				PcLogger.error("DeviceInfo","Location manager is null, most likely that neither COARSE nor FINE location permitted");
			}

			// A coordinate of exactly 0 is treated as "no value" and does not overwrite the stored
			// one.
			this.accuracy = loc[0] != 0 ? loc[0] : this.accuracy;
			this.latitude = loc[1] != 0 ? loc[1] : this.latitude;
			this.longitude = loc[2] != 0 ? loc[2] : this.longitude;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (isBetterLocation(location,lastLocation)) {
				this.lastLocation = location;
				this.accuracy = location.getAccuracy();
				this.latitude = location.getLatitude();
				this.longitude = location.getLongitude();
				PcLogger.debug("DeviceInfo","Location from "+location.getProvider()+" updated: "+this.accuracy+";"+this.latitude+";"+this.longitude);
			}else{
				PcLogger.debug("DeviceInfo","Location from "+location.getProvider()+" is not better than existing one");
			}
		}

		protected static final int TWO_MINUTES = 1000 * 60 * 2;

		/**
		 * Determines whether one Location reading is better than the current Location fix
		 * @param location  The new Location that you want to evaluate
		 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
		 */
		boolean isBetterLocation(Location location, Location currentBestLocation) {
			boolean ret = false;
			// A null new location is never better. A non-null one always beats a null current fix.
			if (currentBestLocation == null && location != null){
				// A new location is always better than no location
				ret = true;
			}else if (location != null){

				// Check whether the new location fix is newer or older
				long timeDelta = location.getTime() - currentBestLocation.getTime();
				boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
				boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
				boolean isNewer = timeDelta > 0;

				// If it's been more than two minutes since the current location, use the new location
				// because the user has likely moved
				if (isSignificantlyNewer) {
					ret = true;
					// If the new location is more than two minutes older, it must be worse
				} else if (isSignificantlyOlder) {
					ret = false;

				} else {
					// Check whether the new location fix is more or less accurate
					int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					// A newer fix from the same provider is still accepted when it is up to 200 m
					// less accurate.
					boolean isSignificantlyLessAccurate = accuracyDelta > 200;

					// Check if the old and new location are from the same provider
					boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

					// Determine location quality using a combination of timeliness and accuracy
					if (isMoreAccurate) {
						ret = true;
					} else if (isNewer && !isLessAccurate) {
						ret = true;
					} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
						ret = true;
					}
				}
			}
			return ret;
		}

		/**
		 * Checks whether two providers are the same
		 */
		boolean isSameProvider(String provider1, String provider2) {
			return provider1 == null ? provider2 == null : provider1.equals(provider2);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			PcLogger.debug("DeviceInfo",provider+" is now available for location updates");
		}

		@Override
		public void onProviderDisabled(String provider) {
			PcLogger.debug("DeviceInfo",provider+" is now not available for location updates");
		}

		JSONObject toJson() {
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject();
				// The values are sent as strings, with 2 decimals for accuracy and 7 for the
				// coordinates. String.format uses the default locale, so the decimal separator
				// follows it.
				jsonObject.put("accuracy", String.format("%.2f",this.accuracy));
				jsonObject.put("latitude", String.format("%.7f",this.latitude));
				jsonObject.put("longitude", String.format("%.7f",this.longitude));
			} catch (Exception ex) {
				PcLogger.error("DeviceInfo","Cannot convert location to JSON",ex);
				return null;
			}
			return jsonObject;
		}
	}

	int getScreenWidth(){
		Display display;
		int ret = 0;
		if (this.windowManager != null){
			display = this.windowManager.getDefaultDisplay();
			Point size = new Point();

			display.getSize(size);
			ret = size.x;
		}
		return ret;

	}

	int getScreenHeight(){
		Display display;
		int ret = 0;
		if (this.windowManager != null){
			display = this.windowManager.getDefaultDisplay();
			Point size = new Point();

			display.getSize(size);
			ret = size.y;
		}
		return ret;

	}

	String getScreenDensity() {
		if (PCSDK.getInstance().getContext() == null) {
			return null;
		} else {

			int screenDpi = PCSDK.getInstance().getContext().getResources()
					.getDisplayMetrics().densityDpi;
			String ret = "other";
			// Only the listed dpi buckets get names. Any other value, such as 400, is reported as
			// "other".
			switch (screenDpi) {
				case 120:
					ret = "ldpi";
					break;
				case 160:
					ret = "mdpi";
					break;
				case 240:
					ret = "hdpi";
					break;
				case 320:
					ret = "xhdpi";
					break;
				case 420:
					ret = "420";
					break;
				case 480:
					ret = "xxhdpi";
					break;
				case 560:
					ret = "560";
					break;
				case 640:
					ret = "xxxhdpi";
					break;
			}
			return sanitize(ret);
		}
	}	
	
	String getPhoneType(){
		String ret = null;
		if (telephonyManager != null) {
			// With a telephony manager present, types other than CDMA and GSM are "Unknown".
			// Without one, the result is "".
			ret = "Unknown";
			switch (telephonyManager.getPhoneType()) {
				case (TelephonyManager.PHONE_TYPE_CDMA):
					ret = "CDMA";
					break;
				case (TelephonyManager.PHONE_TYPE_GSM):
					ret = "GSM";
					break;
			}
		}
		return sanitize(ret); 
	}
		// DETECT ROOT
		boolean isRooted() {
			// Without a context, the device is reported as not rooted.
			return PCSDK.getInstance().getContext() != null ?
					new RootBeer(PCSDK.getInstance().getContext()).isRooted() : false;
		}


		/**
		 * This is a heuristic on Build fields. A true value only means one of these strings
		 * matched.
		 */
		boolean isEmulator(){
			return Build.FINGERPRINT.startsWith("generic")
					|| Build.FINGERPRINT.startsWith("unknown")
					|| Build.MODEL.contains("google_sdk")
					|| Build.MODEL.contains("Emulator")
					|| Build.MODEL.contains("Android SDK built for x86")
					|| Build.MANUFACTURER.contains("Genymotion")
					|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
					|| "google_sdk".equals(Build.PRODUCT)
					|| Build.PRODUCT.contains("vbox86p")
					|| Build.DEVICE.contains("vbox86p")
					|| Build.HARDWARE.contains("vbox86");
		}

}
