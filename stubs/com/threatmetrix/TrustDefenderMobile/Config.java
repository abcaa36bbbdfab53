/*
 * Stand-in for the proprietary device-profiling SDK, which no registry serves. It has only the
 * members the payment screen calls: profiling completes at once with THM_OK and the session ID it
 * was given. No device data is gathered or sent.
 */
package com.threatmetrix.TrustDefenderMobile;

import android.content.Context;

public class Config {

    private int timeout;
    private boolean registerForLocationServices;
    private Context context;
    private EndNotifier endNotifier;

    public Config setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public Config setRegisterForLocationServices(boolean registerForLocationServices) {
        this.registerForLocationServices = registerForLocationServices;
        return this;
    }

    public Config setContext(Context context) {
        this.context = context;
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
