/*
 * Stand-in for the GAIA library's exception (com.qualcomm.libraries.gaia is served by no registry).
 * Own code written from the callers in jp.melvalia.lib: a frame that cannot be built or parsed.
 */
package com.qualcomm.libraries.gaia;

public class GaiaException extends Exception {
    public GaiaException(String message) {
        super(message);
    }
}
