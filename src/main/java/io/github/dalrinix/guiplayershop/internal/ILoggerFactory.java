package io.github.dalrinix.guiplayershop.internal;

/**
 * Supplies a Logger for a name; the mapping is left to implementations.
 */
public interface ILoggerFactory {

    Logger getLogger(String name);
}
