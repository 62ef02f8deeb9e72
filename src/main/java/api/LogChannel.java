/*
 * Declares two constants, EVENTS and CORE, in that order.
 */
package api;

public enum LogChannel {
  EVENTS,
  CORE
}
