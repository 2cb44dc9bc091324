/*
 * Identifies a graph node by a variable name and a time lag, both fixed at construction. Equality,
 * hashing and ordering all use both fields, so the same name at two lags gives two distinct
 * vertices. Ordering compares names first and then lags, placing ("A", 5) before ("B", 0) and
 * ("X", 1) before ("X", 2).
 */
package zml.lib.causalai.graph;

import java.io.Serializable;
import java.util.Objects;

public class Vertex implements Serializable, Comparable<Vertex> {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_VARIABLE_LAG = 0;
	
	private final String variableName; // Name
	private final int lag; // Timeframe

	/**
	 * Gives a lag of 0, so new Vertex("X") equals new Vertex("X", 0).
	 */
	public Vertex(String variableName) {
		this(variableName, DEFAULT_VARIABLE_LAG);
	}

	public Vertex(String variableName, int lag) {
		this.variableName = variableName;
		this.lag = lag;
	}

	public String getVariableName() {
		return variableName;
	}

	public int getLag() {
		return lag;
	}

	@Override
	public int compareTo(Vertex other) {
		int result = variableName.compareTo(other.variableName);

		if (result != 0) {
			return result;
		} else {
			return Integer.compare(lag, other.lag);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(variableName, lag);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		} else if (object == null || !getClass().equals(object.getClass())) {
			return false;
		} else {
			Vertex vertex = (Vertex) object;

			return Objects.equals(variableName, vertex.variableName) &&
					lag == vertex.lag;
		}
	}

	@Override
	public Vertex clone() {
		return new Vertex(variableName, lag);
	}

	@Override
	public String toString() {
		return "[name=" + variableName + ", lag=" + lag + "]";
	}
}
