/*
 * Stand-in for the proprietary device-profiling SDK, which no registry serves. It has only the
 * members the payment screen calls: profiling completes at once with THM_OK and the session ID it
 * was given. No device data is gathered or sent.
 */
package com.threatmetrix.TrustDefenderMobile;

public class TrustDefenderMobile {

    private Config config;
    private ProfilingResult result = new ProfilingResult(THMStatusCode.THM_NOT_YET, null);

    public TrustDefenderMobile(String orgId) {
    }

    public void init(Config config) {
        this.config = config;
    }

    /**
     * Completes the profiling of the given session and tells the end notifier set at init.
     */
    public void doProfileRequest(ProfilingOptions options) {
        result = new ProfilingResult(config == null ? THMStatusCode.THM_NOT_YET : THMStatusCode.THM_OK,
                options.getSessionID());

        if (config != null && config.getEndNotifier() != null) {
            config.getEndNotifier().complete(result);
        }
    }

    public ProfilingResult getResult() {
        return result;
    }
}
