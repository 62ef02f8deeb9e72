/*
 * Keeps all of NetworkInteractorV4's requests and parsing, changing only the reported API version
 * to 5 while the JSON request version stays 3.
 */
package tech.brisavik.sdk.core;

import android.content.Context;

class NetworkInteractorV5 extends NetworkInteractorV4 {

    NetworkInteractorV5(String host, Context context) {
        super(host, context);
    }


    @Override
    public int getApiVersion() {
        return 5;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }
}
