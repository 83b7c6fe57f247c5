/*
 * Sets up DBPool's terse log formatter with all four constructor flags false and a long-style date
 * and time format.
 */
package io.github.dalrinix.guiplayershop.internal.util.logging;

import java.text.DateFormat;

import snaq.util.logging.TerseFormatter;

public class DBPoolLegacyFormatter extends TerseFormatter {
    public DBPoolLegacyFormatter() {
        super(false, false, false, false);
        setDateFormat(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG));
    }
}
