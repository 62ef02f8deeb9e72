package app.gesture;

/**
 * A logic operator and its string value.
 */
public enum LogicOperator {

  /**
   * At least one of the expected events has to occur.
   */
  OR("or"),

  /**
   * All of the expected events have to occur.
   */
  AND("and");

  /**
   * Wire string for the operator, in lowercase.
   */
  public final String value;

  LogicOperator(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
