/*
 * Stand-in for the proprietary device-profiling SDK, which no registry serves. It has only the
 * members the payment screen calls: profiling completes at once with THM_OK and the session ID it
 * was given. No device data is gathered or sent.
 */
package com.threatmetrix.TrustDefenderMobile;

public class ProfilingOptions {

    private String sessionID;

    public ProfilingOptions setSessionID(String sessionID) {
        this.sessionID = sessionID;
        return this;
    }

    String getSessionID() {
        return sessionID;
    }
}
