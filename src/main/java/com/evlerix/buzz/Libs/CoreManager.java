/*
 * Creates its single instance eagerly when the class loads and hands it out through getInstance;
 * it holds no state and does nothing else.
 */
package com.evlerix.buzz.Libs;

/**
 * The one core manager of the app.
 */
public final class CoreManager {
    private static final CoreManager instance = new CoreManager();

    private CoreManager() {
    }

    public static CoreManager getInstance() {
        return instance;
    }
}
