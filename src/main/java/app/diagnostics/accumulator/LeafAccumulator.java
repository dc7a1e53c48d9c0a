/*
 * Holds one named value in an accumulator tree, either as an arbitrary object or as a string. JSON
 * output uses stringValue when value still holds the sentinel.
 */
package app.diagnostics.accumulator;

/**
 * Child node which actually contains a value
 *
 */

public class LeafAccumulator extends AccumulatorNode {

    public static final int NOT_A_VALID_VALUE = -999999999;
    /**
     * The String constructor leaves this at the sentinel, which is how Accumulator.resolveValue
     * knows to emit stringValue instead.
     */
    public Object value = NOT_A_VALID_VALUE;
    public String name;
    public String stringValue;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LeafAccumulator copy() {

        LeafAccumulator cloned = new LeafAccumulator(this.name, this.stringValue);
        cloned.value = this.value;
        return cloned;
    }

    @Override
    public Object clone() {
        LeafAccumulator acc = new LeafAccumulator(this.name, this.stringValue);
        acc.value = this.value;
        return acc;
    }

    public LeafAccumulator(String name, Object value) {
        super();
        this.name = name;
        this.value = value;
    }

    public LeafAccumulator(String name, String value) {
        super();
        this.name = name;
        stringValue = value;
    }

    @Override
    public String toString() {
        return "";
    }
}
