/*
 * Routes many unrelated callback interfaces through one class: each constructor fixes an int type
 * and stores a target object, and each callback casts target to the class it expects and delegates
 * to it. The variants cover sign-in preference storage, map-list action mode and menu handling on
 * a fragment, wrapping a ContentInfo, measurement session start and event logging, crash-report
 * settings and uncaught-exception handling, and latch release for tasks. Only get() and toString()
 * read type; every other callback relies on the caller having built the matching variant, and a
 * mismatch surfaces as a ClassCastException at the cast.
 */
package elrevo.gemmorg.telemetry;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContentInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.internal.measurement.b1_2;
import com.google.android.gms.internal.measurement.f1_2;
import com.google.android.gms.internal.measurement.r6_2;
import com.google.android.gms.internal.measurement.s6_2;
import com.google.android.gms.internal.measurement.t0;
import com.google.android.gms.internal.measurement.v7_2;
import com.google.android.gms.internal.measurement.y0_2;

import actionmode.ActionModeCallback;
import actionmode.ActionModeHandle;

import adapters.SourceAdapter;

import analytics.EventFilters;
import analytics.OnEventListener;

import callables.CallableAdapter;

import callbacks.ProviderCallback;

import collections.CollectionUtils;

import config.ConfigValue;

import connector.EventConnectorImpl;

import content.ContentInfoWrapper;

import crash.CrashHandlerTask;
import crash.CrashSettingsTask;
import crash.TaskWaiter;

import crashevents.EventReceiver;

import crashlytics.CrashlyticsComponent;

import data.DataSource;

import defaults.DefaultOptions;

import firebase.Components;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.RecyclerViewFragment;
import elrevo.gemmorg.ui.TagListViewFragment;

import handlers.TaskCallback;

import inject.ValueHolder;
import inject.ViewCallback;

import jvm.Intrinsics;

import app.ui.MapListAdapter;
import app.ui.MapListItem;
import app.ui.OptionCallback;

import app.measurement.ComponentRegistry;
import app.measurement.ComponentState;
import app.measurement.Constants;
import app.measurement.EventSender;
import measurement.HttpResultCallback;
import measurement.HttpResultHandler;
import measurement.MeasurementCallback;
import app.measurement.ServiceComponent;
import app.measurement.SettingsStore;

import menu.MenuBuilder;
import menu.MenuCallback;
import menu.SubMenuBuilder;

import provider.ValueProvider;

import runtime.RuntimeComponent;

import settings.CrashSettings;

import settingsprovider.SettingsProvider;

import tasks.CancelListener;
import tasks.FailureListener;
import tasks.PendingTask;
import tasks.ResultMapper;
import tasks.TaskCallbackMarker;
import tasks.TaskSignal;

import text.TextViewHelper;

import util.TaskResults;
import util.ThreadChecks;

import widget.ActionMenuPresenter;
import widget.MenuViewHolder;
import widget.ViewListener;

import workers.SerialWorker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONException;

/**
 * Shared callback implementation; which callbacks are meaningful depends on {@link #type}.
 */
public class MultiAdapter implements Observer, ViewCallback, ActionModeCallback, OptionCallback, ValueProvider,
        EventReceiver, MeasurementCallback, HttpResultCallback, TaskCallbackMarker, MenuCallback, ViewListener,
        MenuViewHolder, ProviderCallback, ContentInfoWrapper, ResultMapper, FailureListener, CancelListener {

    /**
     * Lazily created shared instance; getInstance only ever stores the type 0 sign-in storage
     * variant here.
     */
    public static MultiAdapter instance;

    /**
     * Variant tag fixed at construction; get() and toString() switch on it, while the other
     * callbacks ignore it and just cast target.
     */
    public final int type;

    /**
     * Held object whose class depends on the variant; a callback invoked on the wrong variant
     * throws ClassCastException at its cast.
     */
    public Object target;

    /**
     * Builds the type 0 variant around the SignInStorage for this context, then reads the default
     * account id and, when one is stored, the options saved under a key built from that id.
     */
    public MultiAdapter(Context context) {
        this.type = 0;
        SignInStorage storage = SignInStorage.getInstance(context);
        this.target = storage;

        // Called before the account id is read below.
        storage.loadDefaultAccount();
        String accountId = storage.getValue("defaultGoogleSignInAccount");
        // A null or empty id skips the options lookup; TextUtils.isEmpty treats both the same.
        if (!TextUtils.isEmpty(accountId)) {
            String options = storage.getValue(SignInStorage.createKey("googleSignInOptions", accountId));
            if (options != null) {
                // Malformed stored options raise JSONException, which is swallowed so construction
                // still succeeds.
                try {
                    // Only parsed; the resulting options are not kept
                    GoogleSignInOptions.c(options);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Returns the shared instance bound to the application context.
     */
    public static synchronized MultiAdapter getInstance(Context context) {
        // The application context is used so the long-lived shared instance holds no activity
        // context.
        Context appContext = context.getApplicationContext();
        MultiAdapter adapter;
        // Check and create happen under the class monitor, so concurrent first calls build only
        // one instance.
        synchronized (MultiAdapter.class) {
            adapter = instance;
            if (adapter == null) {
                adapter = new MultiAdapter(appContext);
                instance = adapter;
            }
        }
        return adapter;
    }


    /**
     * Clear all locally stored preferences
     */
    public synchronized void clearPreferences() {
        // Valid only on the type 0 variant, where target is the SignInStorage.
        SignInStorage store = (SignInStorage) target;
        ReentrantLock lock = store.lock;
        // Taking the storage's own lock serializes this clear with other code holding that lock;
        // the finally block releases it even if the edit throws.
        lock.lock();
        try {
            // apply() clears the in-memory preferences at once and writes to disk asynchronously.
            store.preferences.edit().clear().apply();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Type 5 keeps the view inside a TextViewHelper; none of the callbacks here read it.
     */
    public MultiAdapter(TextView view) {
        this.type = 5;
        this.target = new TextViewHelper(view);
    }

    /**
     * Type 28 holds a one-count latch released by the first onDone, onSuccess or onFailure; every
     * other type gets a TaskSignal built with 0.
     */
    public MultiAdapter(int type) {
        this.type = type;
        switch (type) {
            case 28:
                this.target = new CountDownLatch(1);
                return;
            default:
                this.target = new TaskSignal(0);
                return;
        }
    }

    /**
     * The caller supplies both tag and target and must pair them with the callbacks it will later
     * invoke.
     */
    public MultiAdapter(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * The flag is ignored and target stays null, so any callback that dereferences target on this
     * variant throws NullPointerException.
     */
    public MultiAdapter(int type, boolean flag) {
        this.type = type;
    }

    /**
     * Type 26 wraps a ContentInfo; getClass() throws NullPointerException for a null argument
     * before it is stored.
     */
    public MultiAdapter(ContentInfo info) {
        this.type = 26;
        info.getClass();
        this.target = info;
    }

    /**
     * Passes all five arguments unchanged to the HttpResultHandler held in target.
     */
    @Override
    public void onHttpResult(String key, int status, Throwable throwable, byte[] bytes, Map map) {
        ((HttpResultHandler) this.target).handleResult(key, status, throwable, bytes, map);
    }

    /**
     * Does nothing on every variant.
     */
    @Override
    public void onOptionsChanged(int value) {

    }

    @Override
    public void onListViewUpdated() {
        // Target is the tag list fragment; its activity must already be set, otherwise the Kotlin
        // uninitialized-property exception is thrown.
        MapManageActivity activity = ((TagListViewFragment) this.target).mActivity;
        if (activity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        // Crashlytics is looked up from the component registry; an absent component becomes a
        // NullPointerException with an explicit message.
        CrashlyticsComponent crashlytics = (CrashlyticsComponent) Components.getInstance().get(CrashlyticsComponent.class);
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        // Writes a breadcrumb to the crash log before the tags are rebuilt.
        crashlytics.core.log("MapManageActivity: onListViewUpdated");
        TagListViewFragment fragment = activity.mTagListViewFragment;
        if (fragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTagListViewFragment");
            throw null;
        }
        // Rebuilds the tag list from the activity's current map list so both fragments show the
        // same maps.
        fragment.updateTags(activity.getMapListFragment().maps);
    }

    /**
     * Does nothing on every variant.
     */
    @Override
    public void onItemStateChanged(int value) {

    }

    /**
     * Does nothing on every variant.
     */
    @Override
    public void onScaleChanged(int index, float value) {

    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean closeAll) {
        // Closing a submenu also closes the root menu, passing false, before the callback sees the
        // original arguments.
        if (menu instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menu).parentMenu.getRootMenu().close(false);
        }

        // The presenter's callback is optional; when null, closing is handled only by the step
        // above.
        MenuCallback callback = ((ActionMenuPresenter) this.target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, closeAll);
        }
    }

    @Override
    public boolean onActionModeCreated(ActionModeHandle mode, Menu menu) {
        // Always reports false without touching the menu.
        return false;
    }

    @Override
    public boolean onContextMenuCreated(ActionModeHandle mode, Menu menu) {
        try {
            // Inflates the map manager's contextual menu; a NullPointerException is ignored
            // silently and other exceptions are printed, and in both cases execution continues.
            mode.getMenuInflater().inflate(R.menu.map_manager_contextual_action_menu, menu);
        } catch (NullPointerException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((RecyclerViewFragment) this.target).actionModeActive = true;
        // True is returned and actionModeActive set even when inflation failed.
        return true;

    }

    @Override
    public boolean onActionItemClicked(ActionModeHandle mode, MenuItem item) {
        // Target is the map list fragment that owns the adapter and the map actions.
        RecyclerViewFragment fragment = (RecyclerViewFragment) this.target;
        // A null item skips everything and returns false.
        if (item != null) {
            // Any NullPointerException inside this block is swallowed and any other exception
            // printed; either way the method then returns false.
            try {
                MapListAdapter adapter = fragment.mAdapter;
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
                // First pass keeps selected items in list order; for items A (selected), B, C
                // (selected) it yields [A, C].
                ArrayList items = adapter.items;
                ArrayList selected = new ArrayList<>();
                int size = items.size();
                int index = 0;
                while (index < size) {
                    Object entry = items.get(index);
                    index++;
                    if (((MapListItem) entry).selected) {
                        selected.add(entry);
                    }
                }
                // Second pass maps the selected items to their map ids, so [A, C] becomes
                // [A.mapId, C.mapId]; capacity comes from collectionSizeOrDefault with 10 as
                // fallback.
                ArrayList mapIds = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(selected, 10));
                int selectedSize = selected.size();
                int selectedIndex = 0;
                while (selectedIndex < selectedSize) {
                    Object entry = selected.get(selectedIndex);
                    selectedIndex++;
                    mapIds.add(((MapListItem) entry).mapId);
                }
                // Duplicate, manage tags, rating and remove each hand the ids and the mode to the
                // fragment, then refresh the adapter and return true; any other id breaks out and
                // returns false.
                switch (item.getItemId()) {
                    case R.id.item_duplicate: {
                        fragment.duplicateMaps(mode, mapIds);
                        MapListAdapter current = fragment.mAdapter;
                        if (current == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        current.refresh();
                        return true;
                    }
                    case R.id.item_manage_tags: {
                        fragment.manageTags(mode, mapIds);
                        MapListAdapter current = fragment.mAdapter;
                        if (current == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        current.refresh();
                        return true;
                    }
                    case R.id.item_rating: {
                        fragment.rateMaps(mode, mapIds);
                        MapListAdapter current = fragment.mAdapter;
                        if (current == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        current.refresh();
                        return true;
                    }
                    case R.id.item_remove: {
                        fragment.removeMaps(mode, mapIds);
                        MapListAdapter current = fragment.mAdapter;
                        if (current == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        current.refresh();
                        return true;
                    }
                    // Select all sets every item's selected flag to the same value, chosen by
                    // shouldSelectAll, then refreshes and returns true.
                    case R.id.item_select_all: {
                        MapListAdapter current = fragment.mAdapter;
                        if (current == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        // Either selects or deselects every item, depending on the current selection
                        boolean selectAll = current.shouldSelectAll();
                        // When shouldSelectAll is true every item becomes selected; when false
                        // every item is cleared.
                        if (selectAll) {
                            MapListAdapter target = fragment.mAdapter;
                            if (target == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                throw null;
                            }
                            ArrayList allItems = target.items;
                            int count = allItems.size();
                            int position = 0;
                            while (position < count) {
                                Object entry = allItems.get(position);
                                position++;
                                ((MapListItem) entry).selected = true;
                            }
                        } else {
                            if (selectAll) {
                                throw new NoWhenBranchMatchedException();
                            }
                            MapListAdapter target = fragment.mAdapter;
                            if (target == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                throw null;
                            }
                            ArrayList allItems = target.items;
                            int count = allItems.size();
                            int position = 0;
                            while (position < count) {
                                Object entry = allItems.get(position);
                                position++;
                                ((MapListItem) entry).selected = false;
                            }
                        }
                        current.refresh();
                        return true;
                    }
                    default:
                        break;
                }
            } catch (NullPointerException ignored) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached for a null item, an unrecognised menu id, or after a caught exception.
        return false;
    }

    @Override
    public ClipData getClip2() {
        // The three ContentInfo accessors delegate straight to the wrapped type 26 object.
        return ((ContentInfo) this.target).getClip();
    }

    @Override
    public int getSource2() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public int getFlags2() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public ContentInfo getContentInfo() {
        // Returns the same object passed to the constructor.
        return (ContentInfo) this.target;
    }

    @Override
    public void onActionModeDestroyed(ActionModeHandle mode) {
        // Ends action mode on the map list fragment: refresh the list, then mark action mode
        // inactive.
        RecyclerViewFragment fragment = (RecyclerViewFragment) this.target;

        // The refresh sits inside try so that a failure there cannot stop the flag reset below.
        try {
            MapListAdapter adapter = fragment.mAdapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
            adapter.refresh();
        } catch (NullPointerException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset even if refresh threw; pairs with onContextMenuCreated setting it to true.
        fragment.actionModeActive = false;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu) {
        ActionMenuPresenter presenter = (ActionMenuPresenter) this.target;
        // The presenter's root menu is ignored and returns false; anything else is treated as a
        // submenu.
        if (menu == presenter.menu) {
            return false;
        }
        // Any non-root menu is cast to SubMenuBuilder, and its item id is recorded before the
        // callback runs; a callback is optional, and without one the result is false.
        presenter.openSubMenuId = ((SubMenuBuilder) menu).item.id;
        MenuCallback callback = presenter.callback;
        if (callback != null) {
            return callback.onMenuItemSelected(menu);
        }
        return false;
    }

    @Override
    public Object get() {
        // Builds a new object on each call: type 3 wraps the held Context in a RuntimeComponent
        // with ConfigValue(12), default options and 6, while every other type wraps the held
        // DataSource in a SourceAdapter.
        switch (type) {
            case 3: {
                Context context = (Context) ((ValueHolder) this.target).value;
                ConfigValue config = new ConfigValue(12);
                DefaultOptions options = new DefaultOptions();
                return new RuntimeComponent(context, config, options, 6);
            }
            default: {
                DataSource source = (DataSource) ((ValueHolder) this.target).value;
                return new SourceAdapter(source);
            }
        }
    }

    @Override
    public void logAutomaticEvent(Bundle bundle) {
        // Target is the event connector; getClass() makes a null connector fail fast.
        EventConnectorImpl connector = (EventConnectorImpl) this.target;
        connector.getClass();
        // Logs only when neither origin "clx" nor event name "_ae" is blocked and the bundle has
        // no blocked parameter name.
        if (!EventFilters.blockedOrigins.contains("clx") && !EventFilters.blockedEventNames.contains("_ae")) {
            Iterator iterator = EventFilters.blockedParamNames.iterator();
            // Scans blocked parameter names: with blocked {"x"} and a bundle containing "x" the
            // loop exits and nothing is logged; if the iterator is exhausted with no match, "_r"
            // is set to 1 and the event is dispatched.
            do {
                if (!iterator.hasNext()) {
                    bundle.putLong("_r", 1L);
                    // Dispatches through the SDK client's b method, passing origin "clx", name
                    // "_ae" and the augmented bundle.
                    f1_2 client = (f1_2) connector.sdk.client;
                    client.b(new y0_2(client, "clx", "_ae", bundle, true));
                    return;
                }
            } while (!bundle.containsKey((String) iterator.next()));
        }
    }

    @Override
    public void logErrorEvent(String origin, Bundle bundle) {
        EventSender sender = (EventSender) this.target;
        // Only a null or empty origin is accepted; the error event is then logged with origin
        // "auto" and name "_err".
        if (!TextUtils.isEmpty(origin)) {
            throw new IllegalStateException("Unexpected call on client side");
        }
        ((ComponentRegistry) sender.registry).clock.getClass();
        // Stamped with wall-clock time; the getClass() call on the clock above only null-checks
        // it.
        sender.logEventInternal("auto", "_err", bundle, true, true, System.currentTimeMillis());
    }

    /**
     * If the stored state reports the session expired at this timestamp, sets the new-session flag
     * and optionally resets session data; it then stores the timestamp as last session time and
     * starts a session whenever the flag is set.
     */
    public void onSessionStart(boolean inBackground, long timestamp) {
        ServiceComponent service = (ServiceComponent) this.target;
        // Both checks on thread and initialization run before any settings are read.
        service.checkOnWorkerThread();
        service.checkInitialized();
        ComponentRegistry registry = (ComponentRegistry) service.registry;
        SettingsStore settings = registry.settings;
        // Settings are verified again before each use, here and below.
        ComponentRegistry.verifySettings(settings);
        if (settings.isSessionExpired(timestamp)) {
            settings = registry.settings;
            ComponentRegistry.verifySettings(settings);
            settings.newSessionFlag.set(true);
            v7_2.b();
            if (registry.config.isEnabled(null, Constants.RESET_ON_NEW_SESSION)) {
                registry.getSessionData().reset();
            }
        }

        // The last session time is updated whether or not the session expired.
        settings = registry.settings;
        ComponentRegistry.verifySettings(settings);
        settings.lastSessionTime.set(timestamp);
        settings = registry.settings;
        ComponentRegistry.verifySettings(settings);
        // The flag may also be left set by an earlier expiry that startSession has not yet
        // consumed.
        if (settings.newSessionFlag.get()) {
            startSession(inBackground, timestamp);
        }

    }

    /**
     * On expiry at the current time the new-session flag is set, and a foreground session starts
     * at once only when the process importance is 100; otherwise the flag stays set for a later
     * onSessionStart.
     */
    public void checkForegroundState() {
        ServiceComponent service = (ServiceComponent) this.target;
        service.checkOnWorkerThread();
        ComponentRegistry registry = (ComponentRegistry) service.registry;
        SettingsStore settings = registry.settings;
        ComponentRegistry.verifySettings(settings);
        registry.clock.getClass();
        if (settings.isSessionExpired(System.currentTimeMillis())) {
            settings = registry.settings;
            ComponentRegistry.verifySettings(settings);
            settings.newSessionFlag.set(true);
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // Fills info with this process's current importance.
            ActivityManager.getMyMemoryState(info);
            // 100 is IMPORTANCE_FOREGROUND
            if (info.importance == 100) {
                ComponentState state = registry.state;
                ComponentRegistry.verifyState(state);
                state.verbose.log("Detected application was in foreground");
                registry.clock.getClass();
                startSession(false, System.currentTimeMillis());
            }
        }

    }

    /**
     * Does nothing unless the registry is active; otherwise stores the timestamp, sets the session
     * id, logs the start event and clears the new-session flag.
     */
    public void startSession(boolean inBackground, long timestamp) {
        ServiceComponent service = (ServiceComponent) this.target;
        service.checkOnWorkerThread();
        ComponentRegistry registry = (ComponentRegistry) service.registry;
        if (registry.isActive()) {
            SettingsStore settings = registry.settings;
            ComponentRegistry.verifySettings(settings);
            settings.lastSessionTime.set(timestamp);
            registry.clock.getClass();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            ComponentState state = registry.state;
            ComponentRegistry.verifyState(state);
            state.verbose.logValue(elapsedRealtime, "Session started, time");
            // Session id is the timestamp in whole seconds: 1700000123456 ms gives 1700000123.
            long sessionId = timestamp / 1000L;
            Long sessionIdValue = sessionId;
            EventSender sender = registry.eventSender;
            ComponentRegistry.verifyEventSender(sender);
            // The id is stored as user property "_sid" with origin "auto" at the same timestamp.
            sender.setUserProperty(timestamp, sessionIdValue, "auto", "_sid");
            settings = registry.settings;
            ComponentRegistry.verifySettings(settings);
            // Clearing the flag stops onSessionStart from starting another session until the next
            // expiry sets it again.
            settings.newSessionFlag.set(false);
            Bundle params = new Bundle();
            params.putLong("_sid", sessionId);
            // "_aib" is added only when both the config flag is on and the start is in the
            // background.
            if (registry.config.isEnabled(null, Constants.SESSION_BACKGROUND_FLAG) && inBackground) {
                params.putLong("_aib", 1L);
            }

            sender = registry.eventSender;
            ComponentRegistry.verifyEventSender(sender);
            // Logs session-start event "_s" carrying the session id.
            sender.logEvent(timestamp, params, "auto", "_s");
            ((s6_2) r6_2.p.o.a()).getClass();
            // When enabled and a non-empty first referrer is stored, a separate "_ssr" event
            // carries it under "_ffr".
            if (registry.config.isEnabled(null, Constants.SESSION_REFERRER)) {
                settings = registry.settings;
                ComponentRegistry.verifySettings(settings);
                String referrer = settings.firstReferrer.get();
                if (!TextUtils.isEmpty(referrer)) {
                    Bundle referrerParams = new Bundle();
                    referrerParams.putString("_ffr", referrer);
                    sender = registry.eventSender;
                    ComponentRegistry.verifyEventSender(sender);
                    sender.logEvent(timestamp, referrerParams, "auto", "_ssr");
                }
            }
        }

    }

    /**
     * The three outcome callbacks each count the type 28 latch down; with a count of 1, the first
     * one releases waiters and later calls change nothing.
     */
    @Override
    public void onDone() {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public void onSuccess(Object result) {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public void onFailure(Exception exception) {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public PendingTask onSettingsLoaded(Object result) {
        // A null result logs a warning and skips sending; otherwise cached reports are sent on the
        // common worker and settingsResult is cleared; both paths return a task already completed
        // with null.
        CrashSettings settings = (CrashSettings) result;
        TaskCallback callback = (TaskCallback) this.target;
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null);
            return TaskResults.forResult(null);
        }
        CrashSettingsTask controller = (CrashSettingsTask) callback.controller;
        // Readiness is checked before the report sender and workers are used.
        CrashSettingsTask.ensureReady(controller);
        controller.reportSender.send(controller.workers.common, null);
        controller.settingsResult.set(null);
        return TaskResults.forResult(null);
    }

    @Override
    public void onChanged(Object value) {
        // Acts only for a non-null owner and when the fragment's q0 is set; otherwise nothing
        // happens.
        LifecycleOwner owner = (LifecycleOwner) value;
        DialogFragment fragment = (DialogFragment) this.target;
        if (owner != null && fragment.q0) {
            View view = fragment.N();
            // A view already in a parent raises IllegalStateException.
            if (view.getParent() != null) {
                throw new IllegalStateException("DialogFragment can not be attached to a container view");
            }
            if (fragment.u0 != null) {
                if (FragmentManager.isLoggingEnabled(3)) {
                    Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + fragment.u0);
                }
                // The view becomes the content of u0 only when u0 is non-null.
                fragment.u0.setContentView(view);
                return;
            }
        }
    }

    /**
     * Under the controller's monitor, logs the exception, checks the thread, chains a handler task
     * stamped with the current time onto the common worker, and blocks until it finishes.
     */
    public void handleUncaughtException(SettingsProvider settingsProvider, Thread thread, Throwable throwable) {
        CrashSettingsTask controller = (CrashSettingsTask) this.target;
        synchronized (controller) {
            String message = "Handling uncaught exception \"" + throwable + "\" from thread " + thread.getName();
            if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                Log.d("FirebaseCrashlytics", message, null);
            }
            ThreadChecks.verify();
            long currentTimeMillis = System.currentTimeMillis();
            SerialWorker worker = controller.workers.common;
            CrashHandlerTask handlerTask = new CrashHandlerTask(controller, currentTimeMillis, throwable, thread, settingsProvider);
            PendingTask task;
            // Queue the handler behind the worker's previous task
            synchronized (worker.lock) {
                // Replacing the tail under the worker's lock makes concurrent submissions run one
                // after another in submission order.
                task = worker.tail = worker.tail.chain(worker.executor, new CallableAdapter(10, handlerTask));
            }
            try {
                // Neither a timeout nor any other failure is rethrown; each is logged and the
                // method returns.
                TaskWaiter.await(task);
            } catch (TimeoutException e) {
                Log.e("FirebaseCrashlytics", "Cannot send reports. Timed out while fetching settings.", null);
            } catch (Exception e) {
                Log.e("FirebaseCrashlytics", "Error handling uncaught exception", e);
            }
        }
    }

    public void registerEventListener(OnEventListener listener) {
        // The listener list is guarded by its own monitor; a listener equal to one already stored
        // is rejected with a warning.
        f1_2 client = (f1_2) this.target;
        b1_2 wrapper;
        synchronized (client.c) {
            for (int i = 0; i < client.c.size(); ++i) {
                if (listener.equals(((Pair) client.c.get(i)).first)) {
                    Log.w("FA", "OnEventListener already registered.");
                    return;
                }
            }
            // One wrapper is created per listener and stored beside it in the list.
            wrapper = new b1_2(listener);
            client.c.add(new Pair(listener, wrapper));
        }
        // Tries to register directly when f is set; any of the listed exceptions, or a null f,
        // falls through to posting a t0 task via client.b.
        if (client.f != null) {
            try {
                client.f.registerOnMeasurementEventListener(wrapper);
                return;
            } catch (RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException ex) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            }
        }
        client.b(new t0(client, wrapper, 2));
    }

    @Override
    public String toString() {
        // Type 25 brackets a String target, so "abc" gives "<abc>"; type 26 wraps the
        // ContentInfo's text; others use Object's default.
        switch (type) {
            case 25:
                return "<" + (String) target + ">";
            case 26:
                return "ContentInfoCompat{" + (ContentInfo) target + "}";
            default:
                return super.toString();
        }
    }
}
