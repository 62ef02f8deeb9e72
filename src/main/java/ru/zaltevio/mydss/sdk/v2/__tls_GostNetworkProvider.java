/*
 * Sets up a GOST TLS client stack on Android and hands out HTTPS connections that use it.
 * initialize works on a background thread. It refreshes the config and license files under the app
 * data directory and initializes CSP. Only on success does it install the license, register the
 * security providers and report success through the callback. loadRootCertificates then parses the
 * given certificates into a CertStore key store and builds the shared SSLContext, which
 * openConnection2 wraps in a fresh __tls_NoSSLv3SocketFactory for every connection. errorCode is
 * shared state: each build or open resets it to 0, and getErrorMessage turns it into a localized
 * string.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.JCSP.JCSP;
import ru.ZalteVio.reprov.RevCheck;
import ru.ZalteVio.ssl.Provider;
import ru.ZalteVio.ssl.util.TLSContext;
import ru.ZalteVio.ssl.util.cpSSLConfig;
import ru.alrotia.ACSP.tools.license.ACSPLicense;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSErrorHandler;

/**
 * getInstance hands out one shared instance until destroy clears it. The fields below are written
 * by the init thread and by every build or open call.
 */
final class __tls_GostNetworkProvider extends CallbackInvoker {

	private static final String TAG = "TLSGostNetworkProvider";
	/**
	 * Created lazily by getInstance. After destroy, the next getInstance returns a fresh object
	 * that must be initialized again.
	 */
	private static __tls_GostNetworkProvider instance = null;
	/**
	 * True only after CSPConfig.init returned 0. buildSslContext and openConnection2 refuse to
	 * work while it is false, and getErrorMessage uses it to pick which code table applies.
	 */
	private boolean initialized;
	/**
	 * Set by initialize and needed for data paths, raw resources and error strings, so
	 * getErrorMessage must not run before initialize.
	 */
	Context context;
	/**
	 * Null until loadRootCertificates succeeds. A later failed reload sets it back to null, which
	 * makes openConnection2 fail with 109.
	 */
	private SSLContext sslContext;
	/**
	 * 0 means no error. Codes 1 to 8 come from CSP init, and codes 101 to 111 come from building
	 * the context or opening a connection.
	 */
	private int errorCode;

	/**
	 * Each provider is added only when none is registered under that name, so a repeated
	 * initialize does not add duplicates. It runs only after CSP init succeeded.
	 */
	private void registerProviders() {
		if (Security.getProvider("JCSP") == null)
			Security.addProvider(new JCSP());

		if (Security.getProvider("JTLS") == null)
			Security.addProvider(new Provider());

		cpSSLConfig.setDefaultSSLProvider("JCSP");

		if (Security.getProvider("RevCheck") == null)
			Security.addProvider(new RevCheck());

		// These system properties are process-wide. They turn off timestamp validation in CAdES,
		// enable CRL distribution point checking and set both CRL timeouts to 10.
		System.setProperty("ru.ZalteVio.CAdES.validate_tsp", "false");
		System.setProperty("com.sun.security.enableCRLDP", "true");
		System.setProperty("com.ibm.security.enableCRLDP", "true");
		System.setProperty("com.sun.security.crl.timeout", "10");
		System.setProperty("ru.ZalteVio.crl.read_timeout", "10");
	}

	/**
	 * Reads the serial held by the CSP provider. When it differs from the expected one (compared
	 * ignoring case), it saves the expected serial. A nonzero status and any exception are only
	 * logged, and initialization continues.
	 */
	private void installLicense() {
		try {
			ACSPLicense licensesStub = (ACSPLicense) CSPConfig.getCSPProviderInfo().getLicense();
			String serial = licensesStub.getSerialNumber();
			DssLog.debug(TAG, "Current license: " + licensesStub.getSerialNumber());
			if (!"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX".equalsIgnoreCase(serial)) {
				DssLog.debug(TAG, "Found old license, replacing");
				int res = licensesStub.checkAndSave("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX", true);
				if (res != 0) {
					DssLog.warning(TAG, "Got license status: " + res);
				}
			}
		} catch (Exception ex) {
			DssLog.error(TAG, "Failed to install new license", ex);
		}
	}

	/**
	 * Returns true only when a context was built. On false, getErrorCode gives the reason.
	 */
	boolean loadRootCertificates(String certificates) {
		sslContext = buildSslContext(certificates);
		return sslContext != null;
	}

	/**
	 * A nonzero result is kept in errorCode, and because initialized stays false, getErrorMessage
	 * reads it through the CSP init table.
	 */
	void initCsp() {
		this.errorCode = CSPConfig.init(context);
		if (errorCode != 0) {
			initialized = false;
			DssLog.error(TAG, "Initialized CSP with result " + errorCode);
		} else {
			initialized = true;
		}
	}

	static __tls_GostNetworkProvider getInstance() {
		if (instance == null) {
			instance = new __tls_GostNetworkProvider();
		}

		return instance;
	}

	/**
	 * Returns at once. The steps run in order on a new thread: the config and license files are
	 * prepared before initCsp so CSP finds them, and installLicense and registerProviders need CSP
	 * to be initialized first.
	 */
	void initialize(final Context context, final TlsGostNetworkProviderCallback initCallback) {
		this.context = context;
		new Thread(() -> {
			copyConfigFiles();
			checkLicenseFile();
			initCsp();
			if (initialized) {
				installLicense();
				registerProviders();
				DssLog.debug(TAG, "TlsGostNetworkProvider initialized successfully");
				finishWithSuccess(initCallback);
			} else {
				DssLog.error(TAG, "Failed to initialize TlsGostNetworkProvider with error " + errorCode);
				// Code 25 is reported with a message from the CSP table, because initialized is
				// false here. For example, errorCode 5 gives the invalid license text.
				finishWithError(initCallback, new DSSError(25, getErrorMessage()));
			}
		}).start();
	}

	/**
	 * Overwrites config.ini and config64.ini in alrotia/etc from raw resources, but only when that
	 * directory already exists. On a first run, before CSP has created it, nothing is copied. A
	 * missing resource is skipped and does not stop the loop.
	 */
	private void copyConfigFiles() {
		DssLog.debug(TAG, "Copying configuration files from resources to app data");
		try {
			File alrotiaEtcDir = new File(context.getDataDir(), "alrotia/etc");
			if (!alrotiaEtcDir.exists()) {
				DssLog.debug(TAG, alrotiaEtcDir.getAbsolutePath() + " does not exist yet, no need to copy configs");
				return;
			}
			final List<String> configs = new ArrayList<>();
			configs.add("config");
			configs.add("config64");

			for (String config : configs) {
				// getIdentifier returns 0 when no raw resource has that name, so that config is
				// skipped.
				int resId = context.getResources().getIdentifier(config, "raw", context.getPackageName());
				if (resId == 0) {
					DssLog.warning(TAG, "No resource ID extracted for config file " + config + ".ini");
					continue;
				}
				InputStream in = null;
				try {
					in = context.getResources().openRawResource(resId);
					// The buffer is sized from available() and filled by a single read call.
					final int size = in.available();
					DssLog.debug(TAG, config + ".ini has size of " + size + " bytes");
					byte[] buffer = new byte[size];
					final int read = in.read(buffer);
					DssLog.debug(TAG, "Read " + read + " bytes from " + config + ".ini");
					File configFile = new File(alrotiaEtcDir, config + ".ini");
					FileOutputStream out = null;
					try {
						// FileOutputStream truncates an existing file, so the resource content
						// replaces the old config.
						out = new FileOutputStream(configFile);
						out.write(buffer);
						DssLog.debug(TAG, config + ".ini successfully copied to " + configFile.getAbsolutePath());
					} catch (Exception ex) {
						DssLog.error(TAG, "Failed to write content to " + configFile.getAbsolutePath());
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException ex) {
								DssLog.error(TAG, "Failed to close output stream for " + config + ".ini", ex);
							}
						}
					}
				} catch (Exception ex) {
					DssLog.error(TAG, "Cannot read content of " + config + ".ini", ex);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
							DssLog.error(TAG, "Failed to close input stream for " + config + ".ini", ex);
						}
					}
				}
			}
		} catch (Exception ex) {
			DssLog.error(TAG, "Failed to copy configs from resources. SDK might still work, though", ex);
		}
	}

	/**
	 * Leaves license.ini in place when it already contains the expected serial. Otherwise the file
	 * is deleted and recreated. If the alrotia or etc directory is missing it returns without
	 * writing, and errors are only logged.
	 */
	private void checkLicenseFile() {
		try {
			DssLog.debug(TAG, "Trying to check license");
			File alrotia = new File(context.getDataDir(), "alrotia");
			if (!alrotia.exists()) {
				DssLog.warning(TAG, "Cannot access dir alrotia");
				return;
			}
			File etc = new File(alrotia, "etc");
			if (!etc.exists()) {
				DssLog.warning(TAG, "Cannot access dir alrotia/etc");
				return;
			}
			File lic = new File(etc, "license.ini");
			if (lic.exists()) {
				DssLog.info(TAG, "Found license file, checking whether it is old");
				InputStream is = new FileInputStream(lic);
				// The \A delimiter makes next() return the whole file as one token. An empty file
				// yields "".
				Scanner scanner = new Scanner(is).useDelimiter("\\A");
				String licString = scanner.hasNext() ? scanner.next() : "";
				DssLog.debug(TAG, "Current license: " + licString);
				// A plain contains check, so the expected serial anywhere in the file counts as
				// correct.
				if (licString.contains("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX")) {
					DssLog.info(TAG, "Current license is correct");
					return;
				} else {
					DssLog.warning(TAG, "License is old, deleted: " + lic.delete());
				}
			}

			// createNewFile returns false when the file still exists, for example if the delete
			// above failed. In that case nothing is written.
			if (lic.createNewFile()) {
				FileOutputStream fos = new FileOutputStream(lic);
				String licConfig = "[v30ProductID\\\"{50F91F80-D397-437C-B0C8-62128DE3B55E}\"]\n" +
						"ProductID = \"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX\"";
				fos.write(licConfig.getBytes(StandardCharsets.UTF_8));
				fos.close();
				DssLog.info(TAG, "New license is installed");
			} else {
				DssLog.warning(TAG, "Cannot create new license file");
			}
		} catch (Exception ex) {
			DssLog.error(TAG, "Failed to check outdated license, cannot continue", ex);
		}
	}

	/**
	 * The same number means different things depending on initialized. Before a successful init, 1
	 * to 8 map to CSP messages. After it, 101 to 110 map to TLS messages, and any other value,
	 * such as 111 or 0, falls to the default string formatted with the code.
	 */
	String getErrorMessage() {
		if (initialized) {
			switch(errorCode) {
				case 101:
					return context.getString(R.string.dsssdk_error_tls_cannot_load_certificates);
				case 102:
					return context.getString(R.string.dsssdk_error_tls_empty_list_of_certificates);
				case 103:
					return context.getString(R.string.dsssdk_error_tls_provider_not_found);
				case 104:
					return context.getString(R.string.dsssdk_error_tls_keystore_management);
				case 105:
					return context.getString(R.string.dsssdk_error_tls_no_certificates_added_to_keystore);
				case 106:
					return context.getString(R.string.dsssdk_error_tls_no_such_algorithm);
				case 107:
					return context.getString(R.string.dsssdk_error_tls_ssl_context_not_initialized_due_to_csp_illegal_argument_exception);
				case 108:
					return context.getString(R.string.dsssdk_error_tls_ssl_context_not_initialized_due_to_csp_exception);
				case 109:
					return context.getString(R.string.dsssdk_error_tls_ssl_context_not_initialized);
				case 110:
					return context.getString(R.string.dsssdk_error_tls_malformed_url);
				default:
					return context.getString(R.string.dsssdk_error_tls, errorCode);
			}
		} else {
			switch (errorCode) {
				case 1:
					return context.getString(R.string.dsssdk_error_csp_init_no_context);
				case 2:
					return context.getString(R.string.dsssdk_error_csp_init_creating_infrastructure);
				case 3:
					return context.getString(R.string.dsssdk_error_csp_init_copying_resources);
				case 4:
					return context.getString(R.string.dsssdk_error_csp_init_cannot_create_work_directory);
				case 5:
					return context.getString(R.string.dsssdk_error_csp_init_invalid_license);
				case 6:
					return context.getString(R.string.dsssdk_error_csp_init_trust_store_failed);
				case 7:
					return context.getString(R.string.dsssdk_error_csp_init_store_library_path);
				case 8:
					return context.getString(R.string.dsssdk_error_csp_init_invalid_integrity);
				default:
					return context.getString(R.string.dsssdk_error_csp_init, errorCode);
			}
		}
	}

	/**
	 * Each stage sets a distinct errorCode and returns null on failure. If CSP was never
	 * initialized, it returns null with errorCode left at 0.
	 */
	SSLContext buildSslContext(final String derCertificates) {
		errorCode = 0;

		if (!initialized) {
			DssLog.error(TAG, "TlsGostNetworkProvider was not initialized, cannot continue");
			return null;
		}

		DssLog.info(TAG, "Loading root certificates");
		try {
			CertificateFactory certificateFactory;
			try {
				certificateFactory = CertificateFactory.getInstance("X.509");
			} catch (CertificateException e) {
				DssLog.error(TAG, "Cannot instantiate certificate factory", e);
				errorCode = 101;
				return null;
			}
			// The string is turned into bytes with the platform default charset. The loop asks the
			// factory for one certificate per call until the stream is drained.
			InputStream inputStream = new ByteArrayInputStream(derCertificates.getBytes());
			final ArrayList<Certificate> certificates = new ArrayList<>();
			try {
				while (inputStream.available() > 0) {
					final Certificate certificate = certificateFactory.generateCertificate(inputStream);
					final boolean added = certificates.add(certificate);
					DssLog.verbose(TAG, "Added " + certificate + ": " + added);
					DssLog.verbose(TAG, "Parsed certificate: " + ((X509Certificate) certificate).getSubjectDN());
				}
			} catch (Exception ex) {
				DssLog.error(TAG, "Got exception while parsing root certificates", ex);
			} finally {
				try {
					inputStream.close();
				} catch (IOException ex) {
					DssLog.info(TAG, "Got exception when closing input stream: " + ex);
				}
			}

			DssLog.info(TAG, "Got " + certificates.size() + " root certificates");
			if (certificates.size() == 0) {
				DssLog.error(TAG, "No root certificates available");
				errorCode = 102;
				return null;
			}

			KeyStore keyStore;
			try {
				// NoSuchProviderException maps to 103, and KeyStoreException maps to 104.
				keyStore = KeyStore.getInstance("CertStore", "JCSP");
			} catch (KeyStoreException | NoSuchProviderException e) {
				DssLog.error(TAG, "Caught exception trying to create key store", e);
				if (e instanceof NoSuchProviderException) {
					errorCode = 103;
				} else {
					errorCode = 104;
				}
				return null;
			}

			try {
				// Loading with null initializes an empty store. setCertificateEntry needs this
				// first.
				keyStore.load(null, null);
			} catch (CertificateException | IOException |
					NoSuchAlgorithmException e) {
				errorCode = 104;
				DssLog.error(TAG, "Caught exception trying to load key store", e);
				return null;
			}
			boolean allFailed = true;
			int i = 0;
			for (Certificate certificate : certificates) {
				try {
					// i is incremented on every iteration, even when the entry fails, so aliases
					// follow list position: ca1, ca2, and so on.
					keyStore.setCertificateEntry("ca" + (++i), certificate);
					allFailed = false;
				} catch (KeyStoreException e) {
					DssLog.info(TAG, "Failed to add a certificate to key store: " + e);
				}
			}

			// One stored certificate is enough to continue.
			if (allFailed) {
				errorCode = 105;
				DssLog.error(TAG, "No certificates were added to key store");
				return null;
			}

			DssLog.debug(TAG, "Created trusted key store");

			try {
				// Builds a client context with the JTLS provider and the GostTLSv1.2 protocol,
				// using the key store as the trust material and null as the last argument.
				return TLSContext.initClientSSL("JTLS", "GostTLSv1.2",
						keyStore, null);
			} catch (IllegalArgumentException ex) {
				DssLog.error(TAG, "TLSContext.initClientSSL() failed with IllegalArgumentException", ex);
				errorCode = 107;
				return null;
			} catch (Exception ex) {
				DssLog.error(TAG, "TLSContext.initClientSSL() failed with exception", ex);
				errorCode = 108;
				return null;
			}
		} catch (Throwable t) {
			errorCode = 109;
			DssLog.error(TAG, "Got unexpected exception while initializing SSL context", t);
			return null;
		}
	}

	/**
	 * Requires both a successful initialize and a successful loadRootCertificates. When not
	 * initialized, it returns null with errorCode 0.
	 */
	HttpsURLConnection openConnection2(String url) {
		errorCode = 0;
		try {
			if (!initialized) {
				DssLog.error(TAG, "TlsGostNetworkProvider was not initialized, cannot continue");
				return null;
			}

			DssLog.debug(TAG, "Building connection with " + url);

			if (url == null) {
				DssLog.error(TAG, "URL is null");
				errorCode = 110;
				return null;
			}

			if (sslContext == null) {
				DssLog.error(TAG, "SSL context was not created");
				errorCode = 109;
				return null;
			}

			DssLog.debug(TAG, "Creating SSL socket factory");
			final SSLSocketFactory baseFactory = sslContext.getSocketFactory();
			// A new wrapper is made for each call around the socket factory of the one shared
			// context.
			final __tls_NoSSLv3SocketFactory factory = new __tls_NoSSLv3SocketFactory(baseFactory);
			DssLog.debug(TAG, "Creating connection and setting socket factory");
			// openConnection does not connect yet. A plain http URL returns a non-HTTPS
			// connection, so this cast throws and is reported as 111.
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setSSLSocketFactory(factory);
			DssLog.verbose(TAG, "Supported cipher suits: " + Arrays.toString(conn.getSSLSocketFactory().getSupportedCipherSuites()));
			DssLog.debug(TAG, "Done. Returning HttpsURLConnection");
			return conn;
		} catch (MalformedURLException ex) {
			DssLog.error(TAG, "URL " + url + " is malformed", ex);
			errorCode = 110;
			return null;
		} catch (Exception ex) {
			DssLog.error(TAG, "Caught exception while initializing TLS GOST connection", ex);
			errorCode = 111;
			return null;
		}
	}

	/**
	 * Clears only the static reference. Registered providers and system properties stay in the
	 * process.
	 */
	static void destroy() {
		instance = null;
	}

	int getErrorCode() {
		return errorCode;
	}

	/**
	 * True after loadRootCertificates succeeded and until a failed reload.
	 */
	boolean isSslContextReady() {
		return sslContext != null;
	}

	/**
	 * initialize reports through this: success with no arguments, or error with a DSSError.
	 */
	protected interface TlsGostNetworkProviderCallback extends DSSErrorHandler {
		@Override
		void error(DSSError error);

		void success();
	}
}
