/*
 * Starts the app's single activity, which hands the three plugins' classes to the Capacitor bridge
 * before the bridge is built.
 */
package ru.obrabex.security;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;
import ru.obrabex.plugins.http.HttpPlugin;
import ru.obrabex.plugins.mydss.MyDSSPlugin;
import ru.obrabex.plugins.paycontrol.PaycontrolPlugin;

/** The app's start: registers the app's plugins with the Capacitor bridge. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, which builds the bridge.
        registerPlugin(HttpPlugin.class);
        registerPlugin(PaycontrolPlugin.class);
        registerPlugin(MyDSSPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
