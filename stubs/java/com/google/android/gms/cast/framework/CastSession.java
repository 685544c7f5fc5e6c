// Stand-in for Google Cast's CastSession (play-services-cast-framework), which can't be had here: a
// session with one named device.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

public class CastSession {
    private final CastDevice castDevice;
    private final String sessionId;

    CastSession(CastDevice castDevice, String sessionId) {
        this.castDevice = castDevice;
        this.sessionId = sessionId;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    String getSessionId() {
        return sessionId;
    }
}
