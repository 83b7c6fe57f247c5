/*
 * Pool connection validator that switches each checked connection to auto-commit and reports it
 * valid; setAutoCommit failures propagate unchecked.
 */
package io.github.dalrinix.guiplayershop.internal.db;

import java.sql.Connection;

import snaq.db.ConnectionValidator;

import lombok.SneakyThrows;

public final class AutoCommitValidator implements ConnectionValidator {

    @Override
    @SneakyThrows
    public boolean isValid(final Connection connection) {
        connection.setAutoCommit(true);
        return true;
    }
}
