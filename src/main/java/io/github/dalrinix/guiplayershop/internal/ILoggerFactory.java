/*
 * Supplies an SLF4J Logger for a given name.
 */
package io.github.dalrinix.guiplayershop.internal;

import org.slf4j.Logger;

public interface ILoggerFactory {

    Logger getLogger(String name);
}
