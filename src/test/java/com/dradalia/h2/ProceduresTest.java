/*
 * Builds a fresh in-memory H2 database from the classpath schema for each test, then calls the
 * table functions CONFIDENCE_ELLIPSE, PROB_DIST and ISOCONTOURS through SQL. It checks the rows
 * they return, and the tables they fill, against values worked out by hand. The rows helper turns
 * any query into arrays of doubles by column name, so every assertion compares plain numbers.
 * Repeated calls check that results are replaced rather than added to.
 */
package com.dradalia.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2.ConnectionFactory;
import org.junit.jupiter.api.Test;

class ProceduresTest {

	/**
	 * Each test passes its own name, so each gets a separate in-memory database.
	 */
	private static Connection open(final String name) throws SQLException {
		final Connection connection = ConnectionFactory
				.getConnection(ConnectionFactory.H2_URL_PREFIX + "mem:" + name);
		connection.createStatement().execute(
				"RUNSCRIPT FROM 'classpath:/com/dradalia/h2/schema.sql'");
		return connection;
	}

	/** The rows of a query, each as the doubles of the named columns. */
	private static List<double[]> rows(final Connection connection,
			final String sql, final String... columns) throws SQLException {
		final List<double[]> rows = new ArrayList<>();
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				final double[] row = new double[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = rs.getDouble(columns[i]);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	void confidenceEllipseFillsBothPercentilesOnceAndReadsTheActualTables()
			throws SQLException {
		try (Connection c = open("ellipse")) {
			final Statement st = c.createStatement();
			st.execute("INSERT INTO EllipseICEScatterParamsEstimatedTable VALUES (1, 0, 0.5, 2.0, 10.0, 0.1, 0.5)");
			final String call = "SELECT * FROM CONFIDENCE_ELLIPSE(0.95, 0.5, 1, 0, TRUE, 10.0) ORDER BY PERCENTILE, T";
			final List<double[]> points = rows(c, call, "PERCENTILE", "T", "X", "Y");
			// The 82 rows are two percentiles of 41 points each. Row 40 has T = 2.0, so T runs
			// from 0 to 2 within each percentile, with 0.5 sorted before 0.95.
			assertEquals(82, points.size());
			assertEquals(0.5, points.get(0)[0]);
			assertEquals(0.0, points.get(0)[1]);
			assertEquals(2.0, points.get(40)[1], 1e-9);
			assertEquals(0.95, points.get(41)[0]);
			// The expected first point of the 0.95 ellipse uses the radius sqrt(-2 ln 0.05), about
			// 2.448, and half of acos(0.5) as its angle.
			final double radius = Math.sqrt(-2.0 * Math.log(0.05));
			final double teta = Math.acos(0.5) / 2.0;
			assertEquals(10.0 + radius * 2.0 * Math.cos(teta), points.get(41)[2], 1e-9);
			assertEquals(0.5 + radius * 0.1 * Math.cos(teta), points.get(41)[3], 1e-9);

			// A second call and the estimated table both still hold 82 rows, so repeating the call
			// adds nothing.
			assertEquals(82, rows(c, call, "X").size());
			assertEquals(82, rows(c, "SELECT * FROM EllipseICEEstimatedTable", "X").size());

			st.execute("INSERT INTO EllipseICEScatterParamsActualTable VALUES (1, 0, 0.0, 1.0, -5.0, 1.0, 3.0)");
			final List<double[]> actual = rows(c,
					"SELECT * FROM CONFIDENCE_ELLIPSE(0.95, 0.5, 1, 0, FALSE, 10.0) WHERE T = 0 ORDER BY PERCENTILE",
					"X");
			// With FALSE the ellipse centres on -5.0 from the actual-parameters row, with radius
			// sqrt(-2 ln 0.5), about 1.177, at angle pi/4.
			assertEquals(-5.0 + Math.sqrt(-2.0 * Math.log(0.5)) * Math.cos(Math.PI / 4.0), actual.get(0)[0], 1e-9);
			assertEquals(82, rows(c, "SELECT * FROM EllipseICEActualTable", "X").size());
			// The actual call leaves the estimated table at its 82 rows.
			assertEquals(82, rows(c, "SELECT * FROM EllipseICEEstimatedTable", "X").size());
		}
	}

	@Test
	void probDistBucketsOnceAndAnswersBadCountWithTheTemplate()
			throws SQLException {
		try (Connection c = open("histogram")) {
			final Statement st = c.createStatement();
			st.execute("CREATE TABLE DIST (VALUE DOUBLE, PROB DOUBLE)");
			st.execute("INSERT INTO DIST SELECT X, 0.1 FROM SYSTEM_RANGE(1, 10)");
			// Values 1 to 10 give width (10 - 1) / 3 = 3. Values 1 to 3 fall in interval 0 and 4
			// to 6 in interval 1. Value 10 maps to index 3, which is clamped to 2, so the
			// probabilities are 0.3, 0.3 and 0.4 at midpoints 2.5, 5.5 and 8.5.
			final List<double[]> histogram = rows(c, "SELECT * FROM PROB_DIST('DIST', 3)", "VALUE", "PROB");
			assertEquals(3, histogram.size());
			final double[][] expected = { { 2.5, 0.3 }, { 5.5, 0.3 }, { 8.5, 0.4 } };
			for (int i = 0; i < 3; i++) {
				assertEquals(expected[i][0], histogram.get(i)[0], 1e-9);
				assertEquals(expected[i][1], histogram.get(i)[1], 1e-9);
			}
			assertEquals(3, rows(c, "SELECT * FROM DIST_V3", "VALUE").size());

			st.execute("DELETE FROM DIST");
			assertEquals(3, rows(c, "SELECT * FROM PROB_DIST('DIST', 3)", "VALUE").size());

			// An interval count of 0 still gives the VALUE and PROB columns, but with no rows.
			try (ResultSet rs = st.executeQuery("SELECT * FROM PROB_DIST('DIST', 0)")) {
				assertEquals("VALUE", rs.getMetaData().getColumnName(1));
				assertEquals("PROB", rs.getMetaData().getColumnName(2));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	void isocontoursTracesEachThresholdAndReplacesEarlierContours()
			throws SQLException {
		try (Connection c = open("contours")) {
			final Statement st = c.createStatement();
			st.execute("CREATE TABLE PREVIEW (STRATEGYINDEX INT, X DOUBLE, Y DOUBLE, VALUE DOUBLE)");
			st.execute("INSERT INTO PREVIEW SELECT 1, A.X, B.X, A.X + B.X FROM SYSTEM_RANGE(0, 2) A, SYSTEM_RANGE(0, 2) B");
			st.execute("INSERT INTO PREVIEW SELECT 2, A.X, B.X, 10 FROM SYSTEM_RANGE(0, 2) A, SYSTEM_RANGE(0, 2) B");
			// VALUE = X + Y is linear, so interpolated crossings lie exactly on X + Y = threshold.
			final List<double[]> points = rows(c, "SELECT * FROM ISOCONTOURS(2, '0;1.5;x;;2', 'PREVIEW')",
					"STRATEGYINDEX", "THRESHOLD", "POINTINDEX", "X", "Y");
			assertFalse(points.isEmpty());
			assertEquals(0, points.size() % 2);
			for (int i = 0; i < points.size(); i++) {
				final double[] p = points.get(i);
				assertEquals(1.0, p[0]);
				// Strategy 2 is constant at 10 and never crosses. At threshold 0 every corner
				// satisfies VALUE >= 0, so only strategy 1 at 1.5 and 2 produces points.
				assertTrue(p[1] == 1.5 || p[1] == 2.0);
				assertEquals(i, p[2]);
				assertEquals(p[1], p[3] + p[4], 1e-9);
				// Points come in pairs, one segment each, and both points of a pair share a
				// threshold.
				assertEquals(p[1], points.get(i - i % 2)[1]);
			}

			// The second call's table holds only threshold 3, so the earlier thresholds were
			// deleted.
			assertEquals(List.of(3.0), rows(c, "SELECT * FROM ISOCONTOURS(2, '3', 'PREVIEW')", "THRESHOLD").stream()
					.map(p -> p[0]).distinct().toList());
			assertEquals(List.of(3.0), rows(c, "SELECT DISTINCT THRESHOLD FROM SensitivityTwoWayPoly", "THRESHOLD")
					.stream().map(p -> p[0]).toList());
			assertTrue(rows(c, "SELECT * FROM ISOCONTOURS(2, '', 'PREVIEW')", "X").isEmpty());
			// An empty threshold list, and a first argument of 4, both give no rows.
			assertTrue(rows(c, "SELECT * FROM ISOCONTOURS(4, '3', 'PREVIEW')", "X").isEmpty());
		}
	}

	@Test
	void isocontoursPairsSaddleCrossingsAroundTheCornersTheCentreCutsOff()
			throws SQLException {
		try (Connection c = open("saddle")) {
			final Statement st = c.createStatement();
			st.execute("CREATE TABLE PREVIEW (STRATEGYINDEX INT, X DOUBLE, Y DOUBLE, VALUE DOUBLE)");
			st.execute("INSERT INTO PREVIEW VALUES (1, 0, 0, 1), (1, 1, 0, 0), (1, 1, 1, 1), (1, 0, 1, 0)");
			final List<String> segments = new ArrayList<>();
			final List<double[]> points = rows(c, "SELECT * FROM ISOCONTOURS(2, '0.4;0.6', 'PREVIEW')", "X", "Y");
			// Consecutive points form one segment. At 0.6 the centre is below the threshold while
			// corner (0, 0) is above it, so the edge 3 crossing (0, 0.4) moves to the front.
			for (int i = 0; i < points.size(); i += 2) {
				segments.add(String.format(Locale.ROOT, "(%.1f %.1f)-(%.1f %.1f)", points.get(i)[0], points.get(i)[1],
						points.get(i + 1)[0], points.get(i + 1)[1]));
			}
			// Centre 0.5: above 0.4 it joins corners (0, 0) and (1, 1), below 0.6 it parts them.
			assertEquals(List.of("(0.6 0.0)-(1.0 0.4)", "(0.4 1.0)-(0.0 0.6)",
					"(0.0 0.4)-(0.4 0.0)", "(1.0 0.6)-(0.6 1.0)"), segments);
		}
	}
}
