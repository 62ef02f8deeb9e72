/*
 * Two render modes; valueOf expects the lowercase names exactly as declared.
 */
package tech.brisavik.sdk.v5.utils;

public enum PCRenderType {
    raw, markdown
}
