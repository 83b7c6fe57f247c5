package io.github.dalrinix.guiplayershop.datamanagement;

/**
 * Thrown when a shop is already being loaded or saved, or a load or flat-file save fails.
 */
public class AccessCooldownException extends RuntimeException {

    public AccessCooldownException(String msg) {
        super(msg);
    }
}
