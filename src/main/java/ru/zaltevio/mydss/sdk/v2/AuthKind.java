package ru.zaltevio.mydss.sdk.v2;

/**
 * Defines the scope of keys to be used to secure specified API request
 */
enum AuthKind {
	/**
	 * NONE sends the request without any key.
	 */
	NONE,
	KEY_AUTH,
	KEY_CONF,
	KEY_INIT
}
