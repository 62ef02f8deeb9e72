/*
 * Unchecked error with a fixed message reporting an empty media list.
 */
package com.zenmebex.liveness.sdk.exceptions

class EmptyMediaListException: RuntimeException("Empty list of media. Ensure, that you call the addMedia method first.")
