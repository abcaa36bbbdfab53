/*
 * Stand-in for the proprietary device-profiling SDK, which no registry serves. It has only the
 * members the payment screen calls: profiling completes at once with THM_OK and the session ID it
 * was given. No device data is gathered or sent.
 */
package com.threatmetrix.TrustDefenderMobile;

public enum THMStatusCode {
    THM_OK("Okay"),
    THM_NOT_YET("Profiling has not completed");

    private final String desc;

    THMStatusCode(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
