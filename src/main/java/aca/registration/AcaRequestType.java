/*
 * Kinds of ACA request; a new profile's activationState starts as Undefined.
 */
package aca.registration;

public enum AcaRequestType {
    Undefined,
    AcaCredRequest,
    SendEmail,
    AcaCredReissueRequest,
    RsUserRetry
}
