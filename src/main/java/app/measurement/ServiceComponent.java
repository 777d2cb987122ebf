/*
 * Component built on a ComponentRegistry that owns an EngagementTracker and two task objects and
 * creates its service handle lazily on the main looper. isSupported always returns false.
 */
package app.measurement;

import android.os.Looper;

import elrevo.gemmorg.telemetry.MultiAdapter;
import callbacks.TaskCallback;

public final class ServiceComponent extends BaseComponent {
    public final MultiAdapter startTask;
    public final EngagementTracker engagementTracker;
    public com.google.android.gms.internal.measurement.f0_2 service;
    public final TaskCallback flushTask;

    public ServiceComponent(ComponentRegistry componentRegistry) {
        super(componentRegistry);
        startTask = new MultiAdapter(17, this);
        // The tracker is given this component and immediately reads its registry, so it is created
        // only after the superclass constructor has run.
        engagementTracker = new EngagementTracker(this);
        flushTask = new TaskCallback(7, this);
    }

    @Override
    public final boolean isSupported() {
        return false;
    }

    /**
     * Must run on the main thread. The null check means repeated calls keep the first instance.
     */
    public final void initService() {
        assertMainThread();
        if (service == null) {
            service = new com.google.android.gms.internal.measurement.f0_2(Looper.getMainLooper());
        }
    }
}
