/*
 * Maps state codes 1, 2 and 3 to names; any other code returns the string "null".
 */
package analysis.flow;

public final class StateNames {

  public static String stateName(int code) {
    switch (code) {
      case 1:
        return "PREPARING";
      case 2:
        return "STARTED";
      case 3:
        return "SUCCESS";
      default:
        return "null";
    }
  }
}
