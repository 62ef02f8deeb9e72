/*
 * Checks a password against a numbered policy level, where each higher level adds rules and
 * unknown levels reject every password.
 */
package tech.brisavik.sdk.core;

class PasswordPolicy {

    protected static String defaultPassword = "11111111";

    protected static boolean isValid(String password, int policy) {
        // Levels 0–1 need 6 characters; level 2 needs 8 with ASCII upper and lower case; level 3
        // also needs a digit, e.g. "Abcdefgh" passes level 2 but fails level 3.
        switch (policy) {
            case 0:
            case 1:
                return password.length() >= 6;

            case 2:
                return password.length() >= 8 && hasUppercase(password) && hasLowercase(password);

            case 3:
                return password.length() >= 8 && hasUppercase(password) && hasLowercase(password) && hasDigit(password);
        }
        return false;
    }

    private static boolean hasUppercase(String val) {
        return val.matches(".*[A-Z].*");
    }

    private static boolean hasDigit(String val) {
        return val.matches(".*[0-9].*");
    }

    private static boolean hasLowercase(String val) {
        return val.matches(".*[a-z].*");
    }
}
