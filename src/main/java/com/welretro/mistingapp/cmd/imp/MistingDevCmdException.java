/*
 * Unchecked exception for malformed command fields or replies and for unknown command ids. Each
 * constructor forwards to RuntimeException.
 */
package com.welretro.mistingapp.cmd.imp;

public class MistingDevCmdException extends RuntimeException {
    public MistingDevCmdException() {
    }

    public MistingDevCmdException(String message, Throwable cause) {
        super(message, cause);
    }

    public MistingDevCmdException(String message) {
        super(message);
    }

    public MistingDevCmdException(Throwable cause) {
        super(cause);
    }
}
