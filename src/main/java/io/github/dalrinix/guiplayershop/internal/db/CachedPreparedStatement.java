package io.github.dalrinix.guiplayershop.internal.db;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

import snaq.db.CachedStatement;

/**
 * The served pool's prepared-statement wrapper, opened to this package: the pool keeps its
 * listener setter package-private.
 */
public class CachedPreparedStatement extends snaq.db.CachedPreparedStatement {

    public CachedPreparedStatement(String sql, PreparedStatement st) {
        super(sql, st);
    }

    @SneakyThrows
    void setStatementListener(Object listener) {
        Method set = CachedStatement.class.getDeclaredMethod("setStatementListener",
                Class.forName("snaq.db.StatementListener"));
        set.setAccessible(true);
        set.invoke(this, listener);
    }
}
