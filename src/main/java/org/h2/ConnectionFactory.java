/*
 * Opens H2 connections through a JdbcDataSource with fixed credentials and records each one under
 * its database URL. The URL is cut at the first ';', so closeByURL and checkpointByURL can close
 * every recorded connection for a database. A checkpoint closes those connections, opens a fresh
 * one, runs CHECKPOINT on it and closes it. The cache and its sets are changed only while holding
 * the cache's lock.
 */
package org.h2;

import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.LoggerFactory;

public class ConnectionFactory {
	private static final boolean USING_NEW_H2_VERSION = true;
	public static final String H2_URL_PREFIX = "jdbc:h2:";
	public static final String DB_USERNAME = "sa";
	public static final String DB_PASSWORD = "sa";

	private static final LoadingCache<String, Set<Connection>> CONNECTIONS;

	public static boolean isUSING_NEW_H2_VERSION() {
		return USING_NEW_H2_VERSION;
	}

	public static void closeByURL(final String url) {
		closeConnections(H2_URL_PREFIX + url);
	}

	/**
	 * Existing connections are closed before the checkpoint runs; later callers must open new
	 * ones.
	 */
	public static void checkpointByURL(final String url) {
		final String link = H2_URL_PREFIX + url;
		closeConnections(link);
		try {
			final Connection c = getConnection(link);
			try {
				c.createStatement().execute("CHECKPOINT");
			} finally {
				c.close();
			}
		} catch (final SQLException e) {
			LoggerFactory.getLogger(ConnectionFactory.class).error("", e);
		}
	}

	private static void closeConnections(final String url) {
		final Set<Connection> connections;
		synchronized (CONNECTIONS) {
			connections = CONNECTIONS.getIfPresent(url);
			// Drops the set before its connections are closed, so connections opened later start a
			// new set.
			CONNECTIONS.invalidate(url);
		}
		if (connections != null) {
			for (final Connection connection : connections) {
				try {
					connection.close();
				} catch (final SQLException e) {
					LoggerFactory.getLogger(ConnectionFactory.class).error("",
							e);
				}
			}
		}
	}

	public static Connection getConnection(final String url)
			throws SQLException {
		final Connection connection = createDataSource(url).getConnection();
		synchronized (CONNECTIONS) {
			// The key drops connection settings, so "jdbc:h2:./data;MODE=MySQL" is recorded under
			// "jdbc:h2:./data", the same key closeByURL builds from "./data".
			CONNECTIONS.getUnchecked(url.split("\\;")[0]).add(connection);
		}
		return connection;
	}

	private static JdbcDataSource createDataSource(final String url) {
		final JdbcDataSource dataSource = new JdbcDataSource();
		if (isUSING_NEW_H2_VERSION()) {
			// With this flag set, the credentials are passed both in the URL and through the
			// setters below.
			dataSource.setURL(url + ";USER=" + DB_USERNAME + ";PASSWORD="
					+ DB_PASSWORD);
		} else {
			dataSource.setURL(url);
		}
		dataSource.setUser(DB_USERNAME);
		dataSource.setPassword(DB_PASSWORD);
		return dataSource;
	}

	static {
		CONNECTIONS = CacheBuilder.newBuilder().build(
				CacheLoader.from(new Supplier<Set<Connection>>() {
					@Override
					public Set<Connection> get() {
						// Changed only under the lock on CONNECTIONS; closeConnections iterates a set
						// once it has left the cache, so nothing adds to it then.
						return new CopyOnWriteArraySet<>();
					}
				}));
	}
}
