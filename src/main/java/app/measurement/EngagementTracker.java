/*
 * Measures how long the user has been engaged and records it as an event. startTime marks the
 * beginning of the current measured span, and lastEngagementTime marks the last point reported.
 * logUserEngagement turns the gap into an _et value, sends it, restarts the span and reschedules
 * the EngagementTimer after each recorded engagement.
 */
package app.measurement;

import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.internal.measurement.a7_2;
import com.google.android.gms.internal.measurement.b7_2;

public final class EngagementTracker {
    public long lastEngagementTime;
    public final EngagementTimer timer;
    public final ServiceComponent component;
    public long startTime;

    public EngagementTracker(ServiceComponent serviceComponent) {
        component = serviceComponent;
        ComponentRegistry registry = (ComponentRegistry) serviceComponent.registry;
        timer = new EngagementTimer(this, registry, 0);
        // getClass() here only forces a null check on the clock. Both starting times come from
        // SystemClock.elapsedRealtime, so callers must pass now from that same clock.
        registry.clock.getClass();
        startTime = SystemClock.elapsedRealtime();
        lastEngagementTime = startTime;
    }

    public final boolean logUserEngagement(boolean force, boolean suppressEvent, long now) {
        component.assertMainThread();
        component.assertInitialized();
        ((b7_2) a7_2.p.o.a()).getClass();
        ComponentRegistry registry = (ComponentRegistry) component.registry;
        // The wall-clock timestamp is stored in every case except when the engagement-timestamp
        // setting is on and data collection is off.
        if (!registry.config.isEnabled(null, Constants.USE_ENGAGEMENT_TIMESTAMPS)) {
            SettingsStore settingsStore = registry.settings;
            ComponentRegistry.ensureInitialized(settingsStore);
            TimestampStore timestampStore = settingsStore.timestamps;
            registry.clock.getClass();
            timestampStore.setTimestamp(System.currentTimeMillis());
        } else if (registry.isDataCollectionEnabled()) {
            SettingsStore settingsStore = registry.settings;
            ComponentRegistry.ensureInitialized(settingsStore);
            TimestampStore timestampStore = settingsStore.timestamps;
            registry.clock.getClass();
            timestampStore.setTimestamp(System.currentTimeMillis());
        }
        long elapsed = now - startTime;
        // Short spans are dropped unless forced, and startTime is left as it is, so the next call
        // measures from the same start. Example: startTime 5000 and now 5800 give 800, so the
        // method logs and returns false.
        if (!(force || elapsed >= 1000)) {
            HandlerWrapper handlerWrapper = registry.state;
            ComponentRegistry.ensureActive(handlerWrapper);
            handlerWrapper.infoLogger.log(elapsed, "Screen exposed for less than 1000 ms. Event not sent. time");
            return false;
        }
        // When not suppressed, the reported value is measured from the last recorded engagement
        // instead. With suppression it stays now minus startTime and lastEngagementTime does not
        // move, so the next unsuppressed call also covers this span.
        if (!suppressEvent) {
            elapsed = now - lastEngagementTime;
            lastEngagementTime = now;
        }
        HandlerWrapper handlerWrapper = registry.state;
        ComponentRegistry.ensureActive(handlerWrapper);
        handlerWrapper.infoLogger.log(elapsed, "Recording user engagement, ms");
        Bundle bundle = new Bundle();
        bundle.putLong("_et", elapsed);
        boolean isDebugMode = registry.config.isDebugMode();
        AppFlags appFlags = registry.appFlags;
        ComponentRegistry.ensureComponentInitialized(appFlags);
        EventUtils.sendEvent(appFlags.getEventFlags(!isDebugMode), bundle, true);
        // The _e event is logged only when not suppressed; the bundle was already sent above in
        // both cases.
        if (!suppressEvent) {
            EventSender eventSender = registry.eventSender;
            ComponentRegistry.ensureComponentInitialized(eventSender);
            eventSender.logEvent("auto", "_e", bundle);
        }
        // Restarts the span; the timer is cancelled before it is scheduled again with 3600000L.
        startTime = now;
        timer.cancel();
        timer.schedule(3600000L);
        return true;
    }
}
