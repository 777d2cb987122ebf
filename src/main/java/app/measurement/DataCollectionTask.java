/*
 * Applies a requested default for data collection on the registry reached through the EventSender,
 * logs how that default relates to the actual collection status, and then flushes the sender. The
 * actual status is read both before and after defaultDataCollection is overwritten, so the order
 * of those steps matters.
 */
package app.measurement;

public final class DataCollectionTask implements Runnable {
    public final EventSender owner;
    public final boolean enabled;

    public DataCollectionTask(EventSender eventSender, boolean enabled) {
        owner = eventSender;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        boolean isDataCollectionEnabled = ((ComponentRegistry) owner.registry).isDataCollectionEnabled();
        // A null default counts as false. If the old default already equals the requested value,
        // an info line is logged, but the assignment still runs.
        boolean wasEnabled = ((ComponentRegistry) owner.registry).defaultDataCollection != null && ((ComponentRegistry) owner.registry).defaultDataCollection;
        ((ComponentRegistry) owner.registry).defaultDataCollection = enabled;
        if (wasEnabled == enabled) {
            HandlerWrapper handlerWrapper = ((ComponentRegistry) owner.registry).state;
            ComponentRegistry.ensureActive(handlerWrapper);
            handlerWrapper.infoLogger.log(enabled, "Default data collection state already set to");
        }
        // If the actual status changed, the warning is logged only when it now disagrees with the
        // new default. Example: default null, request true, status false before and true after;
        // both values are then true, so nothing is logged. If the status did not change, the
        // warning is always logged.
        if (((ComponentRegistry) owner.registry).isDataCollectionEnabled() != isDataCollectionEnabled) {
            boolean isEnabledNow = ((ComponentRegistry) owner.registry).isDataCollectionEnabled();
            boolean defaultEnabled = ((ComponentRegistry) owner.registry).defaultDataCollection != null && ((ComponentRegistry) owner.registry).defaultDataCollection.booleanValue();
            if (isEnabledNow != defaultEnabled) {
                HandlerWrapper handlerWrapper = ((ComponentRegistry) owner.registry).state;
                ComponentRegistry.ensureActive(handlerWrapper);
                handlerWrapper.warningLogger.log(enabled, isDataCollectionEnabled, "Default data collection is different than actual status");
            }
        } else {
            HandlerWrapper handlerWrapper = ((ComponentRegistry) owner.registry).state;
            ComponentRegistry.ensureActive(handlerWrapper);
            handlerWrapper.warningLogger.log(enabled, isDataCollectionEnabled, "Default data collection is different than actual status");
        }
        // Flush runs on every path, after all logging.
        owner.flush();
    }
}
