/*
 * Extends OzException with a fixed message asking callers to set the API connection first.
 */
package com.zenmebex.liveness.sdk.exceptions

class ApiNotInitializedException  : OzException("Not initialized. Please call OzLivenessSDK.setApiConnection first")
