// Stand-in for Google Cast's CastDevice (play-services-cast), which can't be had here: the device
// that a stand-in session (framework.SessionManager.startSession) is connected to.
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
