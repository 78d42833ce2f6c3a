/*
 * Supplies JDBC connections, which may throw SQLException when one cannot be opened, along with
 * text naming the database type behind them.
 */
package com.ibm.freedom.service.data.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out JDBC connections to the application data and names the database product behind them.
 */
public interface IFreedomConnectionFactory {

    Connection getConnection() throws SQLException;

    String getDbType();
}
