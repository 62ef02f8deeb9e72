/*
 * Provides the codeword extended-auth method, whose auth string is the hex SHA-256 of the codeword
 * rather than the codeword itself.
 */
package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;

class CodewordAuth extends PCExtendedAuth {

    @Override
    protected PCUser.ExtendedAuthMethods getMethod() {
        return PCUser.ExtendedAuthMethods.PC_CODEWORD;
    }

    /**
     * @return SHA256 hexstring of codeword
     */
    @Override
    String getAuthString() {
        if (authData == null) return null;

        // <New codeword> = SHA256(<Codeword>)
        try {
            return ByteConverter.byteToHex(CryptoHelper.generateSHA256(authData.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            // This retry hashes the platform default-charset bytes; a null authData has already
            // returned null above.
            return ByteConverter.byteToHex(CryptoHelper.generateSHA256(authData.toString().getBytes()));
        }
    }
}
