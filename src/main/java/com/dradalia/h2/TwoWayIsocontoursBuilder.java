package com.dradalia.h2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

/**
 * Traces the contours VALUE = threshold of a two-way sensitivity preview table (STRATEGYINDEX, X,
 * Y, VALUE on an X by Y grid) by marching squares, and writes each segment as two consecutive
 * points of its strategy and threshold.
 */
public class TwoWayIsocontoursBuilder extends
		Procedures.IsocontoursDataBuilder {

	@Override
	protected boolean fillTable(final Statement st, final ResultSet source,
			final Double[] thresholds, final String sourceTableName,
			final String table) {
		try {
			// Per strategy: VALUE by X, then by Y, and the Y values of its grid.
			final Map<Integer, TreeMap<Double, Map<Double, Double>>> grids = new TreeMap<>();
			// These are the Ys of the whole strategy, so a cell with a corner that has no row gets
			// no crossings.
			final Map<Integer, TreeSet<Double>> gridYs = new HashMap<>();
			while (source.next()) {
				final int strategy = source.getInt("STRATEGYINDEX");
				final double y = source.getDouble("Y");
				grids.computeIfAbsent(strategy, k -> new TreeMap<>())
						.computeIfAbsent(source.getDouble("X"),
								k -> new HashMap<>())
						.put(y, source.getDouble("VALUE"));
				gridYs.computeIfAbsent(strategy, k -> new TreeSet<>()).add(y);
			}
			final StringBuilder sql = new StringBuilder();
			// Rows with THRESHOLD 0 survive, and every other earlier contour is replaced.
			sql.append("DELETE FROM ").append(table)
					.append(" WHERE THRESHOLD <> 0");
			st.execute(sql.toString());
			sql.setLength(0);
			sql.append("INSERT INTO ").append(table)
					.append(" (STRATEGYINDEX, THRESHOLD, POINTINDEX, X, Y)")
					.append(" VALUES (?, ?, ?, ?, ?)");
			try (PreparedStatement insert = st.getConnection().prepareStatement(
					sql.toString())) {
				for (final Map.Entry<Integer, TreeMap<Double, Map<Double, Double>>> grid : grids
						.entrySet()) {
					final Double[] xs = grid.getValue().keySet()
							.toArray(new Double[0]);
					final Double[] ys = gridYs.get(grid.getKey()).toArray(
							new Double[0]);
					// Restarts for each strategy and runs on across its thresholds. Points 2n and
					// 2n + 1 form one segment, because cells yield crossings in pairs.
					int pointIndex = 0;
					for (final double threshold : thresholds) {
						for (int i = 0; i + 1 < xs.length; i++) {
							for (int j = 0; j + 1 < ys.length; j++) {
								for (final double[] point : cellCrossings(
										grid.getValue(), threshold, new double[] {
												xs[i], xs[i + 1], xs[i + 1], xs[i] },
										new double[] { ys[j], ys[j], ys[j + 1],
												ys[j + 1] })) {
									insert.setInt(1, grid.getKey());
									insert.setDouble(2, threshold);
									insert.setInt(3, pointIndex++);
									insert.setDouble(4, point[0]);
									insert.setDouble(5, point[1]);
									insert.executeUpdate();
								}
							}
						}
					}
				}
			}
			return true;
		} catch (final SQLException e) {
			LoggerFactory.getLogger(TwoWayIsocontoursBuilder.class).error("", e);
		}
		return false;
	}

	/**
	 * The crossings of one cell, corners counterclockwise from (x0, y0), in segment order: none,
	 * one segment, or two for a saddle. A cell with a missing corner has none.
	 */
	private static List<double[]> cellCrossings(
			final Map<Double, Map<Double, Double>> grid, final double threshold,
			final double[] cx, final double[] cy) {
		final List<double[]> crossings = new ArrayList<>();
		final double[] cv = new double[4];
		for (int k = 0; k < 4; k++) {
			// The X lookup always finds a map, since the cell's Xs are keys of this grid.
			final Double value = grid.get(cx[k]).get(cy[k]);
			if (value == null) {
				return crossings;
			}
			cv[k] = value;
		}
		// Edge k runs from corner k to corner k + 1.
		for (int k = 0; k < 4; k++) {
			final int m = (k + 1) % 4;
			// Values equal to the threshold count as high. So a cell has 0, 2 or 4 crossings, and
			// a crossed edge never has equal ends, which means f never divides by zero.
			if ((cv[k] >= threshold) != (cv[m] >= threshold)) {
				// Corner values 1 and 0 at threshold 0.4 give f = 0.6, the point 0.6 of the way
				// from corner k.
				final double f = (threshold - cv[k]) / (cv[m] - cv[k]);
				crossings.add(new double[] { cx[k] + f * (cx[m] - cx[k]),
						cy[k] + f * (cy[m] - cy[k]) });
			}
		}
		// A saddle whose centre lies on the other side from corner 0 cuts off corners 0 and 2,
		// so edge 3 pairs with edge 0 and edge 1 with edge 2.
		if ((crossings.size() == 4)
				&& (((cv[0] + cv[1] + cv[2] + cv[3]) / 4.0D >= threshold) != (cv[0] >= threshold))) {
			// Otherwise the order 0, 1, 2, 3 pairs edges 0 with 1 and 2 with 3, cutting off
			// corners 1 and 3. This move makes the order 3, 0, 1, 2.
			crossings.add(0, crossings.remove(3));
		}
		return crossings;
	}
}
