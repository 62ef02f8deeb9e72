/*
 * Turns a numeric strength into a password policy and checks passwords against it. The three lower
 * policies need only 6 or more characters, while Strong needs at least 8 with an uppercase letter,
 * a lowercase letter and a digit.
 */
package ru.zaltevio.mydss.sdk.v2;

abstract class _Password {

    /**
     * Strength is the enum ordinal from 0 to 3; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static PasswordPolicy policyOf(final int strength) {
        return PasswordPolicy.values()[strength];
    }

    private static boolean containsUppercase(final String string) {
        // Only ASCII letters count here and in containsLowercase.
        return string.matches(".*[A-Z].*");
    }

    private static boolean containsDigit(final String string) {
        return string.matches(".*[0-9].*");
    }

    protected static boolean isValid(final String password, final PasswordPolicy policy) {
        switch (policy) {
            case NoPolicy:
            case Weak:
            case Medium:
                return password.length() >= 6;
            case Strong:
                return password.length() >= 8 && containsUppercase(password) && containsLowercase(password) && containsDigit(password);
            default: return false;
        }
    }

    private static boolean containsLowercase(String string) {
        return string.matches(".*[a-z].*");
    }

    public enum PasswordPolicy { NoPolicy, Weak, Medium, Strong }
}
