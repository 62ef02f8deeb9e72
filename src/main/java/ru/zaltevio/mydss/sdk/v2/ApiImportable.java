package ru.zaltevio.mydss.sdk.v2;

/**
 * Superclass that defines functionality for importing data from the server
 */
abstract class ApiImportable {

	/**
	 * Set by subclasses; this class never changes it.
	 */
	protected boolean imported;

	protected abstract ApiImportable importFromAPI(String jsonString);

}
