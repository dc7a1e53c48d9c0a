/*
 * Abstract base for CDMA records that adds nothing to Record2. Its builder type lets CDMA builders
 * pass through a common super constructor.
 */
package telemetry.records;

public abstract class CdmaBaseRecord extends Record2 {

    public static abstract class CdmaBaseRecordBuilder extends RecordBuilder {
    }

    public CdmaBaseRecord(CdmaBaseRecordBuilder builder) {
        super(builder);
    }

}
