/*
 * Package-private abstract layout ID holder that adds nothing to LayoutIdHolder.
 */
package ru.zaltevio.mydss.sdk.v2;

abstract class DssLayoutIds extends LayoutIdHolder {
}
