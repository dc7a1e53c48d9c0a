package fhis.payload;

import app.statemachine2.StatePayload;
import fhis.cache.FhisBase;

/**
 * The id of the action to run and the FHIS config that holds it.
 */
public class FhisDataPayload extends StatePayload {
    public final String blobId;
    public final FhisBase fhisData;

    public FhisDataPayload(String blobId, FhisBase fhisData) {
        this.blobId = blobId;
        this.fhisData = fhisData;
    }
}
