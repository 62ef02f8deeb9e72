package tech.brisavik.sdk.core;

/**
 * Extended authentication by a liveness (biometry) check: the auth data is the check's result
 * reference, sent as it is.
 */
class OzBiometryAuth extends PCExtendedAuth {

    @Override
    protected PCUser.ExtendedAuthMethods getMethod() {
        return PCUser.ExtendedAuthMethods.OZ_BIOMETRY;
    }

    @Override
    String getAuthString() {
        // A null result reference gives a null auth string, not the text "null".
        return authData == null ? null : authData.toString();
    }
}
