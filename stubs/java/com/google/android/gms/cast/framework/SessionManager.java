// Stand-in for Google Cast's SessionManager (play-services-cast-framework), which can't be had
// here. No device can be found, so a session starts and ends only by startSession and endSession,
// which tell the listeners as the real manager does when the user picks a device or disconnects.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount;

    SessionManager() {
    }

    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        @SuppressWarnings("unchecked")
        SessionManagerListener<CastSession> castListener = (SessionManagerListener<CastSession>) listener;
        if (!listeners.contains(castListener)) {
            listeners.add(castListener);
        }
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Connects to the named device, ending any session before it.
     */
    public void startSession(String deviceName) {
        endSession();
        CastSession session = new CastSession(new CastDevice(deviceName), "session-" + (++sessionCount));
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }

    public void endSession() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
