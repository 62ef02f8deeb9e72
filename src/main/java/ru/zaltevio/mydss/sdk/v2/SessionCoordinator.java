/*
 * Lazily created singleton coordinator that takes the app context from _MyDssCore when it is
 * built. destroy drops the instance, so the next getInstance builds a fresh one that reads the
 * context again.
 */
package ru.zaltevio.mydss.sdk.v2;

/**
 * Process-wide singleton coordinator.
 */
final class SessionCoordinator extends __ui_BaseCoordinator {
    
    protected static SessionCoordinator instance;

    private SessionCoordinator() {
        appContext = _MyDssCore.getContext();
    }

    protected static SessionCoordinator getInstance() {
        if (instance == null) {
            instance = new SessionCoordinator();
        }
        return instance;
    }

    protected static void destroy() {
        instance = null;
    }
}
