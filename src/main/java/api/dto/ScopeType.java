package api.dto;

// Scope types are the values 1 (DEVICES) and 2 (TRANSACTIONS).
public final class ScopeType {

  /**
   * Returns a fresh array [1, 2] each call.
   */
  public static int[] values() {
    return IntArrays.copyPrefix(2);
  }

  public static String nameOf(int value) {
    if (value == 1) {
      return "DEVICES";
    }
    if (value != 2) {
      // Any value other than 1 or 2 throws a NullPointerException.
      throw null;
    }
    return "TRANSACTIONS";
  }
}
