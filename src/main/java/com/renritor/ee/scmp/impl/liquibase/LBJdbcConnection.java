package com.renritor.ee.scmp.impl.liquibase;

import java.sql.Connection;

import liquibase.database.jvm.JdbcConnection;

/**
 * Liquibase's view of an isolated context's connection. The connection belongs to that context,
 * which the engine's close() releases, so Liquibase does not close it.
 */
public class LBJdbcConnection extends JdbcConnection {

    public LBJdbcConnection(Connection connection) {
        super(connection);
    }

    @Override
    public void close() {
    }
}
