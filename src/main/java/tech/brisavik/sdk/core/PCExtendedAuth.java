/*
 * Factory and base for extended authentication methods. PC_CODEWORD yields a CodewordAuth, and any
 * other method, including null, yields an OzBiometryAuth. Subclasses turn authData into a string
 * through getAuthString.
 */
package tech.brisavik.sdk.core;

public abstract class PCExtendedAuth {


    public static PCExtendedAuth getPCExtendedAuth(PCUser.ExtendedAuthMethods method) {
        PCExtendedAuth auth;
        if (method == PCUser.ExtendedAuthMethods.PC_CODEWORD) {
            auth = new CodewordAuth();
        } else {
            // default
            auth = new OzBiometryAuth();
        }
        return auth;
    }

    public static PCExtendedAuth getPCExtendedAuth(PCUser.ExtendedAuthMethods method, Object data) {
        PCExtendedAuth auth = getPCExtendedAuth(method);
        auth.setAuthData(data);
        return auth;
    }

    protected Object authData;

    public void setAuthData(Object data) {
        authData = data;
    }

    abstract String getAuthString();
    protected abstract PCUser.ExtendedAuthMethods getMethod();
}
