/*
 * Holds a default priority of zero; the private constructor blocks instantiation.
 */
package com.TelviMex;

final class AdConstants {
    static final int DEFAULT_PRIORITY = 0;

    private AdConstants() {
    }
}
