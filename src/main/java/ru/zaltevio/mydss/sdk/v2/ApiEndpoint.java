/*
 * Catalogues the server API calls as enum constants. Each constant carries a URL path template, an
 * API version, an HTTP method, a key scope (AuthKind) and a request content type. Paths containing
 * %s or %d are format templates that must be filled in before use, and the others are used as
 * written. The one-argument constructor gives an unauthenticated version-1 GET with no content
 * type. The four-argument form derives the content type from the method, and the five-argument
 * form takes it explicitly.
 */
package ru.zaltevio.mydss.sdk.v2;

/**
 * Describes API endpoints containing the details for calling specified API methods:
 * - The endpoint URL path and HTTP method
 * - The API Key Class
 */
enum ApiEndpoint {
	/**
	 * The whole path is one placeholder, the version is null and no keys are used, so the target
	 * of this OPTIONS call comes entirely from the format argument.
	 */
	API_VERSIONS("%s", null, "OPTIONS", AuthKind.NONE),
	CERTIFICATES("certificates/get", "1", "POST", AuthKind.KEY_AUTH),
	CERTIFICATE_CREATE("certificates/create", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_CREATE_SIGNED("certificates/create/client", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_CREATE_UNSIGNED("certificates/create/unsigned", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_DELETE("certificates/delete", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_INSTALL("certificates/install", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_FRIENDLY_NAME("certificates/friendlyname", "1", "POST", AuthKind.KEY_AUTH),
	CERTIFICATE_REVOKE("certificates/revoke", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_HOLD("certificates/hold", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_UNHOLD("certificates/unhold", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_DEFAULT("certificates/default", "1", "POST", AuthKind.KEY_AUTH),
	CERTIFICATE_ARCHIVE("certificates/archive", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_EXPORT_PFX("certificates/exportpfx", "1", "POST", AuthKind.KEY_CONF),
	CERTIFICATE_ARCHIVE_DELETE("certificates/archive/delete", "1", "POST", AuthKind.KEY_CONF),
	DOCUMENT_INFO("data/%s", "1", "GET", AuthKind.KEY_AUTH),
	DOCUMENT_PREVIEW("data/%s/preview?type=printable", "1", "GET", AuthKind.KEY_AUTH),
	/**
	 * Three placeholders in order: a string, then the page count and the page offset as integers.
	 * For example, the integers 5 and 0 end the path with "&pageCount=5&pageOffset=0".
	 */
	DOCUMENT_RAW_PDF("data/%s/preview?type=raw&pageCount=%d&pageOffset=%d", "1", "GET", AuthKind.KEY_AUTH),
	DOCUMENT_CONTENT("data/%s/content?offset=%d", "1", "GET", AuthKind.KEY_AUTH),
	/**
	 * This is the only constant built with the five-argument constructor, so its POST body is
	 * declared as octet-stream rather than the JSON default.
	 */
	DOCUMENT_UPLOAD("data", "1", "POST", AuthKind.KEY_AUTH, "application/octet-stream"),
	DEVICES("devices", "1", "GET", AuthKind.KEY_AUTH),
	/**
	 * Shares the path "devices" with DEVICES; only the method (POST vs GET) and the missing key
	 * scope tell the two apart.
	 */
	DEVICE_ONLINE("devices", "1", "POST", AuthKind.NONE),
	DEVICE_ONLINE_WITH_KINIT("devices/kinit", "1", "POST", AuthKind.KEY_INIT),
	DEVICE_ADD("devices/add", "1", "POST", AuthKind.NONE),
	DEVICE_BY_KID("devices/%s", "1", "GET", AuthKind.KEY_AUTH),
	DEVICE_CONFIRM("devices/confirm", "1", "POST", AuthKind.KEY_AUTH),
	DEVICE_VERIFY("devices/verify", "1", "POST", AuthKind.KEY_AUTH),
	DEVICE_CHECK("devices/check", "1", "POST", AuthKind.KEY_AUTH),
	DEVICE_DELETE("devices/delete", "1", "POST", AuthKind.KEY_CONF),
	DEVICE_APPROVE("devices/approve", "1", "POST", AuthKind.KEY_CONF),
	DEVICE_REJECT("devices/reject", "1", "POST", AuthKind.KEY_CONF),
	DEVICE_UPDATE("devices/updateinfo", "1", "POST", AuthKind.KEY_AUTH),
	/**
	 * The placeholder follows "history" with no slash, so the substituted text must bring its own
	 * separator if one is needed; the same holds for the two operations paths below.
	 */
	HISTORY("history%s", "1", "GET", AuthKind.KEY_AUTH),
	OPERATIONS("operations%s", "1", "GET", AuthKind.KEY_AUTH),
	/**
	 * The only endpoint on API version 1.1; every other constant except API_VERSIONS uses "1".
	 */
	OPERATIONS_INFO("operations/info%s", "1.1", "GET", AuthKind.KEY_AUTH),
	OPERATIONS_CONFIRM("operations/confirm", "1", "POST", AuthKind.KEY_AUTH),
	OPERATIONS_CONFIRM_EX("operations/confirm/ex", "1", "POST", AuthKind.KEY_AUTH),
	OPERATIONS_SIGN("operations/sign", "1", "POST", AuthKind.KEY_AUTH),
	OPERATIONS_SIGN_EX("operations/sign/ex", "1", "POST", AuthKind.KEY_AUTH),
	POLICY("policy"),
	POLICY_SIGN_SERVER("policy/signserver", "1", "GET", AuthKind.KEY_AUTH),
	POLICY_SIGN_SERVER_EXTENDED("policy/signserverex", "1", "GET", AuthKind.KEY_AUTH);

	final String apiVersion;
	final String httpMethod;
	final AuthKind keyMode;
	final String contentType;
	/**
	 * Unlike the other fields this one is not final. Each enum constant is a single shared
	 * instance, so assigning to it would change the path for every user of that constant.
	 */
	String path;

	/**
	 * Constructor for unauthenticated HTTP GET endpoints of API version 1
	 * @param path the endpoint URL path
	 */
	ApiEndpoint(String path) {
		this.path = path;
		this.apiVersion = "1";
		this.httpMethod = "GET";
		this.keyMode = AuthKind.NONE;
		this.contentType = null;
	}

	/**
	 * Constructor with the specified API version, HTTP method and key scope
	 */
	ApiEndpoint(String path, String apiVersion, String httpMethod, AuthKind keyMode) {
		this.path = path;
		this.apiVersion = apiVersion;
		this.httpMethod = httpMethod;
		this.keyMode = keyMode;
		//By default, HTTP POST endpoints are standard JSON in the body but it might be overriden if necessary
		contentType = "POST".equals(httpMethod) ? "application/json; charset=utf-8" : null;
	}

	/**
	 * Extended constructor for API endpoints having custom media type like document upload
	 */
	ApiEndpoint(String path, String apiVersion, String httpMethod, AuthKind keyMode, String contentType) {
		this.path = path;
		this.apiVersion = apiVersion;
		this.httpMethod = httpMethod;
		this.keyMode = keyMode;
		this.contentType = contentType;
	}

}
