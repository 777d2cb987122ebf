/*
 * Answers session queries through whatever controller sessionRef holds, which starts as null.
 * Until it is set, getLogger returns the disabled logger and both checks return false. The
 * constructor registers a listener with the event queue, and open-session requests are queued as
 * events rather than run at once.
 */
package app.session;

import android.util.Log;

import callbacks.ListenerAdapter;

import deferred.SessionEventQueue;

import handlers.OpenSessionEvent;

import java.util.concurrent.atomic.AtomicReference;

import model.SessionConfig;

/** Forwards native session calls to the controller held in {@link #sessionRef}, once one has been set. */
public final class NativeSessionController {

    /**
     * Returned by getLogger while sessionRef is empty.
     */
    public static final CrashlyticsLogger DISABLED_LOGGER = new CrashlyticsLogger();

    public final SessionEventQueue dispatcher;
    public final AtomicReference<NativeSessionController> sessionRef = new AtomicReference<>(null);

    public NativeSessionController(SessionEventQueue backgroundDispatcher) {
        this.dispatcher = backgroundDispatcher;
        // The queue receives this instance before construction finishes.
        backgroundDispatcher.enqueue(new ListenerAdapter(8, this));
    }

    public final CrashlyticsLogger getLogger(String sessionId) {
        NativeSessionController components = sessionRef.get();
        return components == null ? DISABLED_LOGGER : components.getLogger(sessionId);
    }

    public final boolean isAvailable() {
        NativeSessionController components = sessionRef.get();
        return components != null && components.isAvailable();
    }

    public final boolean hasNativeSession(String sessionId) {
        NativeSessionController components = sessionRef.get();
        return components != null && components.hasNativeSession(sessionId);
    }

    /**
     * The verbose line is written only when that level is enabled for the tag; the open itself is
     * queued and handled later by the dispatcher.
     */
    public final void openSessionDeferred(String sessionId, long timestamp, SessionConfig sessionData) {
        String message = "Deferring native open session: " + sessionId;
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        OpenSessionEvent event = new OpenSessionEvent(sessionId, timestamp, sessionData);
        dispatcher.enqueue(event);
    }
}
