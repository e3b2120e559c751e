/*
 * Checks, on an on-disk H2 database, that closeByURL closes every connection opened for a URL,
 * including one opened with ;IFEXISTS=TRUE appended. It also checks that checkpointByURL closes
 * the open writer, while a new connection still reads the row that writer inserted.
 */
package org.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ConnectionFactoryTest {

	@Test
	void closeByUrlAndCheckpointByUrlCloseEveryTrackedConnection()
			throws SQLException {
		final String url = "./target/connection-factory";
		final Connection plain = ConnectionFactory.getConnection(ConnectionFactory.H2_URL_PREFIX + url);
		final Connection withSetting = ConnectionFactory
				.getConnection(ConnectionFactory.H2_URL_PREFIX + url + ";IFEXISTS=TRUE");
		plain.createStatement().execute("DROP TABLE IF EXISTS T");
		withSetting.createStatement().execute("CREATE TABLE T (I INT)");
		ConnectionFactory.closeByURL(url);
		assertTrue(plain.isClosed());
		assertTrue(withSetting.isClosed());

		final Connection writer = ConnectionFactory.getConnection(ConnectionFactory.H2_URL_PREFIX + url);
		writer.createStatement().execute("INSERT INTO T VALUES (7)");
		// The value 7 inserted before the checkpoint must still be readable after the writer is
		// closed.
		ConnectionFactory.checkpointByURL(url);
		assertTrue(writer.isClosed());
		try (Connection reader = ConnectionFactory.getConnection(ConnectionFactory.H2_URL_PREFIX + url);
				ResultSet rs = reader.createStatement().executeQuery("SELECT I FROM T")) {
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
	}
}
