package fhis.payload;

import app.statemachine2.StatePayload;

/**
 * Code a TestAmIOn probe starts with; -1 when no earlier step gave one.
 */
public class AttemptPayload extends StatePayload {
    public final int attempt;

    public AttemptPayload() {
        this(-1);
    }

    public AttemptPayload(int attempt) {
        this.attempt = attempt;
    }
}
