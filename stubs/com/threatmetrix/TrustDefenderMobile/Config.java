/*
 * Stand-in for the proprietary device-profiling SDK, which no registry serves. It has only the
 * members the payment screen calls: profiling completes at once with THM_OK and the session ID it
 * was given. No device data is gathered or sent.
 */
package com.threatmetrix.TrustDefenderMobile;

import android.content.Context;

/**
 * The stand-in gathers no device data and completes at once, so only the end notifier is kept.
 */
public class Config {

    private EndNotifier endNotifier;

    public Config setTimeout(int timeout) {
        return this;
    }

    public Config setRegisterForLocationServices(boolean registerForLocationServices) {
        return this;
    }

    public Config setContext(Context context) {
        return this;
    }

    public Config setEndNotifier(EndNotifier endNotifier) {
        this.endNotifier = endNotifier;
        return this;
    }

    EndNotifier getEndNotifier() {
        return endNotifier;
    }
}
