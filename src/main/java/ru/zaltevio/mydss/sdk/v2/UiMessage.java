/*
 * Mutable dialog description: a string-resource title ID, description text and up to two labelled
 * actions. It is built with chained setters and read back through getters.
 */
package ru.zaltevio.mydss.sdk.v2;

final class UiMessage {

    private CharSequence description;
    private CharSequence primaryActionText;
    private CharSequence secondaryActionText;

    /**
     * Stays 0 until setTitleId is called.
     */
    private int titleId = 0;

    private Runnable primaryAction;
    private Runnable secondaryAction;

    @Override
    public String toString() {
        // Lists the title ID, the description and both button texts, but leaves out the two
        // Runnables.
        return "__ui_Message{" +
                "titleId=" + titleId +
                ", description=" + description +
                ", primaryActionText=" + primaryActionText +
                ", secondaryActionText=" + secondaryActionText +
                '}';
    }

    // Getters

    CharSequence getDescription() {
        return this.description;
    }

    // Setters return the message itself for chaining
    
    UiMessage setTitleId(int titleId) {
        this.titleId = titleId;
        return this;
    }

    /**
     * Takes a String and stores it in the CharSequence field, replacing any earlier description.
     */
    UiMessage setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets a button label and its Runnable together, replacing any earlier pair. The secondary
     * setter works the same way.
     */
    UiMessage setPrimaryAction(String text, Runnable action) {
        this.primaryActionText = text;
        this.primaryAction = action;
        return this;
    }

    Runnable getPrimaryAction() {
        return this.primaryAction;
    }

    UiMessage setSecondaryAction(String text, Runnable action) {
        this.secondaryActionText = text;
        this.secondaryAction = action;
        return this;
    }

    CharSequence getPrimaryActionText() {
        return this.primaryActionText;
    }

    Runnable getSecondaryAction() {
        return this.secondaryAction;
    }

    CharSequence getSecondaryActionText() {
        return this.secondaryActionText;
    }

    int getTitleId() {
        return titleId;
    }
}
