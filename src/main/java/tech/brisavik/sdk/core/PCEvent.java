/*
 * A lightweight event record: a Type plus either a single value or a params map, depending on the
 * constructor used. The other payload field stays null.
 */
package tech.brisavik.sdk.core;

import java.util.HashMap;

class PCEvent {
    protected Type type;
    protected String value;
    protected HashMap<String, String> params;

    PCEvent(Type type) {
        this.type = type;
    }

    PCEvent(Type type, String value) {
        this.value = value;
        this.type = type;
    }

    PCEvent(Type type, HashMap<String, String> params) {
        this.params = params;
        this.type = type;
    }

    /**
     * Each constant carries a snake_case label, for example "password_changed" for
     * PasswordChanged, read through getLabel.
     */
    protected enum Type {
        KeyDeleted("key_deleted"),
        RootDetected("root_detected"),
        HighRiskAppsDetected("high_risk_apps_detected"),
        PasswordCorrect("password_correct"),
        PasswordChanged("password_changed"),
        PasswordIncorrect("password_incorrect");

        private final String label;

        Type(String label) {
            this.label = label;
        }

        protected String getLabel() {
            return this.label;
        }
    }
}
