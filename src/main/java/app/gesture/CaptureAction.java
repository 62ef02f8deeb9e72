/*
 * Enumerates capture-flow actions. Each constant carries a lowercase string value, exposed both as
 * a public final field and through getValue.
 */
package app.gesture;

/**
 * Enumeration of capture flow event types.
 */
public enum CaptureAction {

  MESSAGE("message"),
  DELETE_IF_NO_FACE("delete_if_no_face"),
  FLARE_IF_NO_FACE_AND_DARK("flare_if_no_face_and_dark"),
  START_CAPTURE("start_capture"),

  RESTART("restart"),
  CHECK_GESTURE("check_gesture"),
  GESTURE_SUCCESS("gesture_success"),
  NOTHING_TO_DO("nothing_to_do"),
  SAVE_LAST_FRAME("save_last_frame"),
  /**
   * The string value here is "return_saved_frame", which differs from the constant name.
   */
  RETURN_LAST_FRAME("return_saved_frame"),
  IF_TIME_LIMIT_RETURN_SAVED_FRAME("if_time_limit_return_saved_frame"),
  PREPARING_TIMEOUT("preparing_timeout"),
  ACTION_TIMEOUT("action_timeout"),
  SUCCESS("success");

  public final String value;

  CaptureAction(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
