/*
 * Gathers details about the running processes that share this app's uid, and writes log lines
 * under the FirebaseCrashlytics tag, filtered by level. getAppProcessInfos filters the system's
 * running-process list and converts each entry to an AppProcessInfo. getCurrentProcessInfo
 * searches that result for the calling pid and builds a fallback entry when none matches. The
 * class keeps no state of its own.
 */
package app.session;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import collections.CollectionUtils;
import collections.EmptyLists;

import intrinsics.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

import model.AppProcessInfo;
import model.AppProcessInfoBase;
import model.AppProcessInfoBuilder;

public final class CrashlyticsLogger {
    /**
     * Both constants are built the same way, and the class has no fields, so they behave
     * identically.
     */
    public static final CrashlyticsLogger SILENT_INSTANCE = new CrashlyticsLogger();
    public static final CrashlyticsLogger INSTANCE = new CrashlyticsLogger();

    /**
     * Works in three passes: drop null entries, keep those whose uid equals this app's, then build
     * one AppProcessInfo each, marking as default the process whose name matches the application's
     * process name. A missing ActivityManager or a null process list gives an empty result.
     */
    public static ArrayList getAppProcessInfos(Context ctx) {
        Iterable appProcessInfos;
        Intrinsics.checkNotNullParameter(ctx, "context");
        int myUid = ctx.getApplicationInfo().uid;
        String myProcessName = ctx.getApplicationInfo().processName;
        // The string activity is the name of the activity manager system service.
        Object systemService = ctx.getSystemService("activity");
        ActivityManager activityManager = null;
        if (systemService instanceof ActivityManager) {
            activityManager = (ActivityManager) systemService;
        }
        if (activityManager == null || (appProcessInfos = activityManager.getRunningAppProcesses()) == null) {
            appProcessInfos = EmptyLists.EMPTY;
        }
        ArrayList runningAppProcesses = new ArrayList<>();
        for (Object obj : appProcessInfos) {
            if (obj != null) {
                runningAppProcesses.add(obj);
            }
        }
        ArrayList processes = new ArrayList<>();
        for (Object element : runningAppProcesses) {
            ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) element;
            if (process.uid == myUid) {
                processes.add(element);
            }
        }
        ArrayList arrayList = new ArrayList(CollectionUtils.collectionSizeOrDefault(processes, 10));
        for (Object element : processes) {
            ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) element;
            AppProcessInfoBuilder appProcessInfoBuilder = new AppProcessInfoBuilder();
            String processName = process.processName;
            if (processName == null) {
                // A single entry without a name aborts the whole call with NullPointerException
                // rather than being skipped.
                throw new NullPointerException("Null processName");
            }
            appProcessInfoBuilder.processName = processName;
            int pid = process.pid;
            appProcessInfoBuilder.pid = pid;
            // Bits 1, 2 and 4 are ORed into flags, one for each field assigned: pid, importance
            // and defaultProcess.
            byte flags = (byte) (appProcessInfoBuilder.flags | 1);
            int importance = process.importance;
            appProcessInfoBuilder.importance = importance;
            appProcessInfoBuilder.flags = (byte) (flags | 2);
            boolean isDefaultProcess = Intrinsics.areEqual(processName, myProcessName);
            appProcessInfoBuilder.defaultProcess = isDefaultProcess;
            appProcessInfoBuilder.flags = (byte) (appProcessInfoBuilder.flags | 4);
            AppProcessInfo appProcessInfo = appProcessInfoBuilder.build();
            arrayList.add(appProcessInfo);
        }
        return arrayList;
    }

    public boolean isLoggable(int level) {
        // INFO and higher always pass; lower levels pass only when the tag is enabled for that
        // level. For example, DEBUG sits below INFO, so logDebug depends on the tag setting, while
        // WARN is always written.
        return Log.INFO <= level || Log.isLoggable("FirebaseCrashlytics", level);
    }

    public void logDebug(String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", msg, null);
        }
    }

    /**
     * Looks for the entry whose pid equals the calling process's pid. If none matches, it builds
     * an entry with that pid, importance 0 and defaultProcess false.
     */
    public AppProcessInfo getCurrentProcessInfo(Context ctx) {
        Object obj;
        Intrinsics.checkNotNullParameter(ctx, "context");
        int myPid = Process.myPid();
        Iterator iterator = getAppProcessInfos(ctx).iterator();
        while (true) {
            if (iterator.hasNext()) {
                obj = iterator.next();
                if (((AppProcessInfoBase) (AppProcessInfo) obj).pid == myPid) {
                    break;
                }
            } else {
                obj = null;
                break;
            }
        }
        AppProcessInfo currentProcess = (AppProcessInfo) obj;
        if (currentProcess == null) {
            // The name comes from Process.myProcessName on SDK levels above 33 and from
            // Application.getProcessName on 28 to 33; it is empty below 28 or when the call
            // returns null.
            String processName = Build.VERSION.SDK_INT > 33 ? Process.myProcessName() : Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : "";
            if (processName == null) {
                processName = "";
            }
            Intrinsics.checkNotNullParameter(processName, "processName");
            AppProcessInfoBuilder builder = new AppProcessInfoBuilder();
            builder.processName = processName;
            builder.flags = (byte) (builder.flags | 1);
            builder.pid = myPid;
            builder.importance = 0;
            builder.defaultProcess = false;
            builder.flags = (byte) (builder.flags | 2 | 4);
            currentProcess = builder.build();
        }
        return currentProcess;
    }

    public void logVerbose(String msg) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", msg, null);
        }
    }

    public void logWarning(String msg, Exception exception) {
        if (isLoggable(Log.WARN)) {
            Log.w("FirebaseCrashlytics", msg, exception);
        }
    }
}
