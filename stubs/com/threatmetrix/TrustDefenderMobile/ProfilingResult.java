/*
 * Stand-in for the proprietary device-profiling SDK, which no registry serves. It has only the
 * members the payment screen calls: profiling completes at once with THM_OK and the session ID it
 * was given. No device data is gathered or sent.
 */
package com.threatmetrix.TrustDefenderMobile;

public class ProfilingResult {

    private final THMStatusCode status;
    private final String sessionID;

    ProfilingResult(THMStatusCode status, String sessionID) {
        this.status = status;
        this.sessionID = sessionID;
    }

    public THMStatusCode getStatus() {
        return status;
    }

    public String getSessionID() {
        return sessionID;
    }
}
