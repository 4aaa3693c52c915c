package com.parse;

/**
 * Robolectric makes a new Application, which initializes Parse again, for every test method.
 */
public class ParseReset {

    /**
     * Clears Parse's singletons so the next test's Application can initialize Parse again.
     */
    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
