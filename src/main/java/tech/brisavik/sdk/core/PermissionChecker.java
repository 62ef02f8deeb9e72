/*
 * Wraps a Context to report whether the app holds a given Android permission.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

class PermissionChecker {
    private Context context;

    protected PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the check yields PERMISSION_GRANTED; calls on the same instance are
     * serialized.
     */
    protected final synchronized boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
