/*
 * Base of tree nodes; each names itself, and clone delegates to copy.
 */
package app.diagnostics.accumulator;

public abstract class AccumulatorNode {

	public abstract String getName();

	@Override
	public Object clone() {
		return copy();
	}

	public abstract AccumulatorNode copy();
}
