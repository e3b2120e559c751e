/*
 * Serves an H2 database with cached result tables that are built on first request: two-way
 * sensitivity isocontours, probability-distribution histograms and confidence-ellipse outlines.
 * Each public query method first looks for stored rows and only computes and inserts them when
 * none exist, then re-runs the query and returns a fresh ResultSet. Isocontour and histogram rows
 * are produced by builder objects registered in the static initializer. The returned ResultSets
 * keep their Statements open, so the caller must close them.
 */
package com.dradalia.h2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class Procedures {
	public static final String VALUE_DOUBLE_PROB_DOUBLE = " (value DOUBLE, prob DOUBLE)";
	public static final String ELLIPSE_ICE_PARAMS_ESTIMATED_TABLE = "EllipseICEScatterParamsEstimatedTable";
	public static final String ELLIPSE_ICE_ESTIMATED_TABLE = "EllipseICEEstimatedTable";
	public static final String ELLIPSE_ICE_PARAMS_ACTUAL_TABLE = "EllipseICEScatterParamsActualTable";
	public static final String ELLIPSE_ICE_ACTUAL_TABLE = "EllipseICEActualTable";

	public static final String SENSITIVITY_2WAY_POLY = "SensitivityTwoWayPoly";

	public static final String SENSITIVITY_3WAY_POLY = "SensitivityThreeWayPoly";

	public static final String SENSITIVITY_SIMPLE_2WAY = "SensitivitySimpleTwoWay";

	public static final String SENSITIVITY_CE_2WAY = "SensitivityCETwoWay";

	public static final String SENSITIVITY_SIMPLE_2WAY_VARCOL = "SensitivitySimpleTwoWayVarCol";

	public static final String SENSITIVITY_SIMPLE_3WAY = "SensitivitySimpleThreeWay";

	public static final String SENSITIVITY_CE_3WAY = "SensitivityCEThreeWay";

	/**
	 * Parsing skips empty, non-numeric and zero entries, so "0.5;;abc;0;-1" yields thresholds
	 * {0.5, -1.0}; an empty or null string gives no thresholds.
	 */
	@SuppressWarnings("resource")
	public static ResultSet isocontours(final Connection connection,
			final int degree, final String thresholdsStr,
			final String on2DegreePreviewTableName) {
		Double[] thresholds = {};
		if (thresholdsStr != null) {
			final List<Double> list = new ArrayList<>();
			for (final String str : thresholdsStr.split(";")) {
				if (str.length() > 0) {
					try {
						final double val = Double.parseDouble(str);
						if (val != 0) {
							list.add(val);
						}
					} catch (final Exception e) {
						continue;
					}
				}
			}
			thresholds = list.toArray(thresholds);
		}
		final int length = thresholds.length;

		// A request with no thresholds, more than 500, or degree above 3 gets only the POINTINDEX
		// < 0 rows of the contour table. If that query throws, execution continues to the normal
		// path below.
		if ((length < 1) || (length > 500) || (degree > 3)) {
			System.out.println("No results");
			final StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT * FROM ").append(SENSITIVITY_2WAY_POLY)
					.append(" WHERE POINTINDEX < 0;");
			final String emptySql = sqlBuilder.toString();

			try {
				return Procedures.execute(connection, emptySql);
			} catch (final SQLException e) {
				LoggerFactory.getLogger(Procedures.class).error("", e);
			}

		}

		try {

			final String previewTable = identifier(connection,
					on2DegreePreviewTableName);
			final StringBuilder previewSql = new StringBuilder();
			previewSql.append("SELECT * FROM ")
					.append(previewTable).append(" ;");
			// A scrollable result is used so the builder can move back and forth over the preview
			// rows.
			final ResultSet preview = connection
					.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)
					.executeQuery(previewSql.toString());

			// The builder writes into the contour table using its own statement; the rows are read
			// back only if it reports success, and on failure the method returns null.
			if (Procedures.IsocontoursDataBuilder.run(
					Procedures.createStatement(connection), preview,
					thresholds, previewTable, SENSITIVITY_2WAY_POLY)) {
				// Only rows with a non-zero THRESHOLD are returned, which matches the parsing
				// above dropping zero thresholds.
				final StringBuilder contoursSql = new StringBuilder();
				contoursSql
						.append("SELECT * FROM ")
						.append(SENSITIVITY_2WAY_POLY)
						.append(" WHERE THRESHOLD > 0 OR THRESHOLD < 0 ")
						.append(" order by SENSITIVITYTWOWAYPOLY.STRATEGYINDEX DESC, ")
						.append(" SENSITIVITYTWOWAYPOLY.POINTINDEX;");

				return Procedures.execute(connection, contoursSql.toString());
			}
		} catch (final SQLException e) {
			LoggerFactory.getLogger(Procedures.class).error("", e);
		}
		return null;
	}

	public static ResultSet probDist(final Connection connection,
			String distTmpTabName, int maxIntervalCount) {
		final String templateTableName = "ProbDistTempl";
		// On bad input this returns the rows of the "ProbDistTempl" table instead of building
		// anything. If that query fails, execution falls through with the template table and 2
		// intervals.
		if ((maxIntervalCount < 1) || (maxIntervalCount > 500)
				|| distTmpTabName == null || distTmpTabName.isEmpty()) {
			System.out.println("invalid parameter(s)");
			maxIntervalCount = 2;
			distTmpTabName = templateTableName;
			final StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT * FROM ").append(distTmpTabName);
			final String templateSql = sqlBuilder.toString();

			try {
				return Procedures.execute(connection, templateSql);
			} catch (final SQLException e) {
				LoggerFactory.getLogger(Procedures.class).error("", e);
			}

		}

		final StringBuilder sqlBuilder = new StringBuilder();
		try {
			// The cache table name carries the interval count, for example "Dist" with 10
			// intervals becomes Dist_V10, so each count is stored separately.
			final String tableName = identifier(connection, distTmpTabName
					+ "_V" + maxIntervalCount);
			sqlBuilder.append("SELECT * FROM ").append(tableName)
					.append(" ORDER BY VALUE;");
			final String histogramSql = sqlBuilder.toString();
			ResultSet histogram = getIfRows(connection, histogramSql);
			// No cached rows (or a failed query) means the histogram must be built from the source
			// table, read in VALUE order.
			if (histogram == null) {

				sqlBuilder.setLength(0);
				sqlBuilder.append("SELECT * FROM ")
						.append(identifier(connection, distTmpTabName))
						.append(" ORDER BY VALUE;");
				final String sourceSql = sqlBuilder.toString();

				final ResultSet source = connection.createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY).executeQuery(sourceSql);

				if (Procedures.HistogramDataBuilder.run(
						Procedures.createStatement(connection), source,
						maxIntervalCount, tableName)) {
					return Procedures.execute(connection, histogramSql);
				}
			}

			// Reached when cached rows exist, or with null when the builder reports failure.
			return histogram;

		} catch (final SQLException e) {
			LoggerFactory.getLogger(Procedures.class).error("", e);
		}
		return null;
	}

	/**
	 * Lets the driver quote the name, so table names built from caller input enter the SQL as
	 * identifiers.
	 */
	private static String identifier(final Connection connection,
			final String name) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return statement.enquoteIdentifier(name, false);
		}
	}

	/**
	 * Probes whether the query has at least one row, closes that probe, then runs the query again
	 * so the caller gets a result positioned before the first row. Any SQLException gives null, so
	 * callers treat a failed query like an empty one.
	 */
	private static ResultSet getIfRows(final Connection connection,
			final String sql) {
		try {
			ResultSet rs = execute(connection, sql);
			if (rs != null) {

				final boolean hasRows = rs.first();
				rs.getStatement().close();
				if (hasRows) {

					rs = execute(connection, sql);
					if (rs != null) {

						return rs;
					}
				}
			}

			return null;
		} catch (final SQLException e) {
			return null;
		}
	}

	/**
	 * For each percentile above zero, ensures the output table has outline rows for this
	 * comparator/baseline pair, computing them from the scatter parameters when missing. Then
	 * returns both percentiles' rows in one query. A percentile of 0 is skipped in computation and
	 * in practice matches no stored rows.
	 */
	public static ResultSet confidenceEllipse(final Connection con,
			final double percentileA, final double percentileB,
			final int comparator, final int baseline, final boolean isEstimated,
			final double maxLength) {

		System.out
				.println("confidenceEllipse parameters: " + percentileA + ", "
						+ percentileB + ", " + comparator + ", " + baseline
						+ ", " + isEstimated);
		// This check only prints; the method goes on with the same arguments.
		if (((percentileA == 0.0) && (percentileB == 0))
				|| (baseline == comparator)) {
			System.out.println("invalid parameter(s): " + percentileA + ", "
					+ percentileB + ", " + comparator + ", " + baseline);
		}
		final String statTableName = isEstimated ? Procedures.ELLIPSE_ICE_PARAMS_ESTIMATED_TABLE
				: Procedures.ELLIPSE_ICE_PARAMS_ACTUAL_TABLE;
		String outTableName = isEstimated ? Procedures.ELLIPSE_ICE_ESTIMATED_TABLE
				: Procedures.ELLIPSE_ICE_ACTUAL_TABLE;
		final int outRowCount = 40;
		StringBuilder sql = new StringBuilder();
		ResultSet statisticsEllipseRS;
		ResultSet outRS = null;
		try {

			if (percentileA > 0.0) {
				// The percentile is written with Java's double-to-text form, the same form used in
				// the INSERT, so a lookup for 0.95 matches rows stored for 0.95.
				sql.append("SELECT * FROM ").append(outTableName)
						.append(" WHERE COMPARATOR=").append(comparator)
						.append(" AND BASELINE=").append(baseline)
						.append(" AND PERCENTILE=").append(percentileA)
						.append(";");
				final String outSql = sql.toString();
				outRS = getIfRows(con, outSql);
				if (outRS == null) {
					sql.setLength(0);
					sql.append("SELECT * FROM ").append(statTableName)
							.append(" WHERE COMPARATOR=").append(comparator)
							.append(" AND BASELINE=").append(baseline)
							.append(";");

					// Only the first row of this parameter query is used by fillOneEllipseValues.
					statisticsEllipseRS = execute(con, sql.toString());

					fillOneEllipseValues(con, percentileA, outRowCount,
							isEstimated, statisticsEllipseRS);
					statisticsEllipseRS.getStatement().close();

					outRS = execute(con, outSql);
				}
				// The probe result here is only used to trigger building, so its statement is
				// closed before the final combined query.
				outRS.getStatement().close();
			}
			if (percentileB > 0.0) {
				sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(outTableName)
						.append(" WHERE COMPARATOR=").append(comparator)
						.append(" AND BASELINE=").append(baseline)
						.append(" AND PERCENTILE=").append(percentileB)
						.append(";");
				final String outSql = sql.toString();
				outRS = getIfRows(con, outSql);
				if (outRS == null) {
					sql.setLength(0);
					sql.append("SELECT * FROM ").append(statTableName)
							.append(" WHERE COMPARATOR=").append(comparator)
							.append(" AND BASELINE=").append(baseline)
							.append(";");

					statisticsEllipseRS = execute(con, sql.toString());

					fillOneEllipseValues(con, percentileB, outRowCount,
							isEstimated, statisticsEllipseRS);
					statisticsEllipseRS.getStatement().close();

					outRS = execute(con, outSql);
				}
				outRS.getStatement().close();
			}
			sql.setLength(0);

			sql.append("SELECT * FROM ").append(outTableName)
					.append(" WHERE COMPARATOR=").append(comparator)
					.append(" AND BASELINE=").append(baseline)
					.append(" AND (PERCENTILE=").append(percentileA)
					.append(" OR PERCENTILE=").append(percentileB).append(")");

			outRS = execute(con, sql.toString());
			return outRS;
		} catch (final SQLException e) {
			LoggerFactory.getLogger(Procedures.class).error("", e);
		}
		return outRS;
	}

	/**
	 * Inserts one outline point per step of t as (COMPARATOR, BASELINE, percentile, t, x, y), one
	 * statement per row.
	 */
	private static void fillOneEllipseValues(final Connection con,
			final double percentile, final int outRowCount,
			final boolean isEstimated, final ResultSet rawData)
			throws SQLException {
		rawData.first();
		final StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ");

		sql.append(isEstimated ? ELLIPSE_ICE_ESTIMATED_TABLE
				: ELLIPSE_ICE_ACTUAL_TABLE);
		sql.append(" VALUES ").append("(").append(rawData.getInt("COMPARATOR"))
				.append(", ").append(rawData.getInt("BASELINE")).append(", ")
				.append(percentile).append(", ");

		// Scale factor for the given coverage: for percentile 0.95, log(0.05) is about -2.996, so
		// the radius is sqrt(5.991), about 2.448.
		final double radius = Math.sqrt(-2.0 * Math.log(1.0 - percentile));
		final double correl = rawData.getDouble("CECORREL");
		final double cse = rawData.getDouble("CSE");
		final double cmean = rawData.getDouble("CMEAN");
		final double ese = rawData.getDouble("ESE");
		final double emean = rawData.getDouble("EMEAN");
		// t runs over [0, 2], so PI * t traces the whole ellipse
		for (double t = 0.0D; t < 2.001; t += 0.05D) {
			// acos needs correl in [-1, 1]; outside it teta is NaN, and so are x and y.
			final double teta = Math.acos(correl) / 2.0D;
			final double beta = Math.PI * t - teta;
			final double alfa = Math.PI * t + teta;
			Double x = cmean + radius * cse * Math.cos(beta);
			Double y = emean + radius * ese * Math.cos(alfa);
			// Double.equals compares bit patterns after NaN canonicalisation, so NaN matches here,
			// unlike ==.
			if ((x.equals(Double.NaN)) || (y.equals(Double.NaN))) {
				y = x = 0.0D;
			}
			try (Statement statement = con.createStatement()) {
				statement.execute(sql.toString() + t + ", " + x + ", " + y + ");");
			}
		}
	}

	/**
	 * Returns null when the statement cannot be created; the failure is only logged, by Executor.
	 */
	public static Statement createStatement(final Connection connection) {
		return new Executor(connection).statement;
	}

	/**
	 * Leaves the statement open because closing it would close the returned result; the result is
	 * null when the SQL produces an update count.
	 */
	private static ResultSet execute(final Connection connection,
			final String sql) throws SQLException {
		final Statement statement = connection.createStatement(
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		statement.execute(sql);
		return statement.getResultSet();
	}

	private static class Executor {
		final Statement statement;

		Executor(final Connection connection) {
			Statement createStatement = null;
			try {
				createStatement = connection.createStatement(
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			} catch (final SQLException e) {
				LoggerFactory.getLogger(Procedures.class).error("", e);
			}
			statement = createStatement;
		}
	}

	/**
	 * run delegates to whichever instance was registered last; registration is static, so a later
	 * setter call changes it for all callers.
	 */
	public static abstract class IsocontoursDataBuilder {
		private static IsocontoursDataBuilder base = null;

		public static final void setIsocontoursDataBuilder(
				final IsocontoursDataBuilder base) {
			IsocontoursDataBuilder.base = base;
		}

		private static final boolean run(final Statement st,
				final ResultSet source, final Double[] thresholds,
				final String sourceTableName, final String table) {
			return base.fillTable(st, source, thresholds, sourceTableName,
					table);
		}

		protected abstract boolean fillTable(final Statement st,
				final ResultSet source, final Double[] thresholds,
				final String sourceTableName, final String table);
	}

	/**
	 * Registration works as in IsocontoursDataBuilder: one static instance, replaced by each
	 * setter call.
	 */
	public static abstract class HistogramDataBuilder {
		private static HistogramDataBuilder base = null;

		public static final void setHistogramDataBuilder(
				final HistogramDataBuilder base) {
			HistogramDataBuilder.base = base;
		}

		private static final boolean run(final Statement st,
				final ResultSet source, final int intervalCount,
				final String table) {
			return base.fillTable(st, source, intervalCount, table);
		}

		protected abstract boolean fillTable(final Statement st,
				final ResultSet source, final int intervalCount,
				final String table);
	}

	static {
		HistogramDataBuilder
				.setHistogramDataBuilder(new ProbDistHistogramBuilder());
		IsocontoursDataBuilder
				.setIsocontoursDataBuilder(new TwoWayIsocontoursBuilder());
	}
}
