package com.dradalia.h2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

/**
 * Buckets a distribution table (VALUE, PROB), read in VALUE order, into intervalCount equal
 * intervals between its smallest and largest VALUE: one row an interval, VALUE its midpoint and
 * PROB its share of the summed PROB.
 */
public class ProbDistHistogramBuilder extends Procedures.HistogramDataBuilder {

	@Override
	protected boolean fillTable(final Statement st, final ResultSet source,
			final int intervalCount, final String table) {
		try {
			final StringBuilder sql = new StringBuilder();
			sql.append("DROP TABLE IF EXISTS ").append(table);
			st.execute(sql.toString());
			sql.setLength(0);
			sql.append("CREATE TABLE ").append(table)
					.append(Procedures.VALUE_DOUBLE_PROB_DOUBLE);
			st.execute(sql.toString());
			// last, first and beforeFirst need a scrollable result set. An empty source leaves the
			// freshly created table with no rows.
			if (!source.last()) {
				return true;
			}
			// Taking the largest VALUE from the last row relies on the source being in VALUE
			// order.
			final double max = source.getDouble("VALUE");
			source.first();
			final double min = source.getDouble("VALUE");
			// Values 1 to 10 in 3 intervals give width 3 and midpoints 2.5, 5.5 and 8.5. The value
			// 10 computes index 3 and is clamped into interval 2. Assumes intervalCount is at
			// least 1.
			final double width = (max - min) / intervalCount;
			source.beforeFirst();
			final double[] probs = new double[intervalCount];
			double total = 0.0D;
			while (source.next()) {
				// The largest value falls in the last interval; with one distinct value, 0 / 0
				// casts to interval 0.
				final int index = Math.min(
						(int) ((source.getDouble("VALUE") - min) / width),
						intervalCount - 1);
				final double prob = source.getDouble("PROB");
				probs[index] += prob;
				total += prob;
			}
			sql.setLength(0);
			sql.append("INSERT INTO ").append(table).append(" VALUES (?, ?)");
			try (PreparedStatement insert = st.getConnection().prepareStatement(
					sql.toString())) {
				for (int i = 0; i < intervalCount; i++) {
					insert.setDouble(1, min + (i + 0.5D) * width);
					// If every PROB is 0, each row gets 0 / 0, which is NaN.
					insert.setDouble(2, probs[i] / total);
					insert.executeUpdate();
				}
			}
			return true;
		} catch (final SQLException e) {
			LoggerFactory.getLogger(ProbDistHistogramBuilder.class).error("", e);
		}
		return false;
	}
}
