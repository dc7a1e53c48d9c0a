/*
 * One row of MeasurementEntry: an integer id plus nullable text data.
 */
package app.measurement.db;

public class MeasurementEntry {

    public int id;

    public String data;

    public MeasurementEntry() {
    }

    public int getId() {
        return id;
    }

}
