/*
 * Passes a measurement list through SpeedTestManager.asIterable and returns that same list, cast
 * from the untyped RxJava Function input.
 */
package sdk.measurement;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * A single shared instance is enough because it holds no state.
 */
public final class MeasurementListValidator implements Function {

    public static final MeasurementListValidator INSTANCE = new MeasurementListValidator();

    private MeasurementListValidator() {}

    @Override
    public final Object apply(Object value) {
        // A value that is not a List throws ClassCastException here.
        List list = (List) value;
        SpeedTestManager.asIterable(list);
        return list;
    }
}
