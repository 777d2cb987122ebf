/*
 * Runs one of two jobs chosen by taskId and reports the result to the callback it holds.
 */
package app.measurement;

import com.google.android.gms.internal.measurement.m0_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import tasks.TaskRunnable;

public final class DynamiteTask implements Runnable {
    public final int taskId;
    public final AppMeasurementDynamiteService service;
    public final m0_2 callback;

    public DynamiteTask(AppMeasurementDynamiteService appMeasurementDynamiteService, m0_2 callback, int taskId) {
        this.taskId = taskId;
        service = appMeasurementDynamiteService;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Only 0 selects the app-info path; every other id falls through to the default branch.
        switch (taskId){
            case 0: {
                // Reads app info on the helper after its initialization and thread checks, then
                // hands that info with the callback to a TaskRunnable submitted on the same
                // helper.
                ServiceHelper serviceHelper = service.a.getServiceHelper();
                serviceHelper.ensureInitialized();
                serviceHelper.assertServiceThread();
                AppInfo appInfo = serviceHelper.getAppInfo(false);
                serviceHelper.submit(new TaskRunnable(serviceHelper, appInfo, callback, 8));
                return;
            }
            default: {
                EventUtils eventUtils = service.a.eventUtils;
                ComponentRegistry.ensureInitialized(eventUtils);
                ComponentRegistry registry = service.a;
                // Delivers the stored default data collection flag, with null reported as false.
                eventUtils.deliverResult(callback, registry.defaultDataCollection != null && registry.defaultDataCollection);
                return;
            }
        }
    }
}
