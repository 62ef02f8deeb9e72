/*
 * Serializes any object to a JSON string through one shared Gson instance.
 */
package ru.obrabex.plugins.paycontrol.common.operationresult;

import com.google.gson.Gson;

public class Helpers {
    private static final Gson gson = new Gson();

    public static <T> String toJson(T o) {
        return gson.toJson(o);
    }
}
