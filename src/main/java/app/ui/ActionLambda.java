/*
 * Runs one of five short coroutine steps on a stored target, chosen by caseId. invoke takes a
 * scope (or a result value) and a continuation, asks create for a fresh instance bound to that
 * continuation with the same target and case, and runs that instance's invokeSuspend with the unit
 * value. Cases 0 to 3 act on a tag sort dialog, a list view, an activity holder and a map. Any
 * other case hands its target back as the block's result. Every branch casts the target, so its
 * class must match the case.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;

import async.TaskScope;

import coroutines.CoroutineContinuation;

import edits.ModifiedListUtils;

import functions.TwoArgFunction;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

import holders.ActivityHolder;

import platform.ResultUtils;

import results.ResultValue;

import runtime.UnitValue;

import suspend.SuspendBlock;

public final class ActionLambda extends SuspendBlock implements TwoArgFunction {
    /**
     * Selects the branch in invoke, create and invokeSuspend; create copies it unchanged, so an
     * instance keeps its case for its whole life.
     */
    public final int caseId;
    public final Object target;

    public ActionLambda(Object obj, CoroutineContinuation continuation, int i) {
        super(2, continuation);
        this.caseId = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.caseId) {
            case 0:
                // Each branch builds a new instance through create and runs that one, so this
                // instance itself is never the one whose invokeSuspend runs from invoke.
                return ((ActionLambda) create((TaskScope) obj, (CoroutineContinuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
            case 1:
                return ((ActionLambda) create((TaskScope) obj, (CoroutineContinuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
            case 2:
                return ((ActionLambda) create((TaskScope) obj, (CoroutineContinuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
            case 3:
                return ((ActionLambda) create((TaskScope) obj, (CoroutineContinuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
            default:
                // Only this branch casts the first argument to ResultValue, although create
                // ignores that argument.
                return ((ActionLambda) create((ResultValue) obj, (CoroutineContinuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
        }
    }

    @Override
    public final CoroutineContinuation create(Object obj, CoroutineContinuation continuation) {
        switch (this.caseId) {
            case 0:
                return new ActionLambda((TagSortDialog) this.target, continuation, 0);
            case 1:
                return new ActionLambda((ListView) this.target, continuation, 1);
            case 2:
                return new ActionLambda((ActivityHolder) this.target, continuation, 2);
            case 3:
                return new ActionLambda((Map) this.target, continuation, 3);
            default:
                return new ActionLambda((ResultValue) this.target, continuation, 4);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.caseId;
        UnitValue unit = UnitValue.INSTANCE;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                // Every branch first passes the resumed value to ResultUtils.throwOnFailure before
                // touching its target.
                ResultUtils.throwOnFailure(obj);
                TagSortDialog tagSortDialog = (TagSortDialog) obj2;
                ListView listView;
                ProgressBar progressBar;
                Dialog dialog = tagSortDialog.mDialog;
                // Each lookup tolerates a dialog that is not created yet or a layout without the
                // view, and then that step is skipped. Visibility 4 is View.INVISIBLE, so the list
                // keeps its space while hidden; the 0 below is View.VISIBLE for the spinner.
                if (dialog != null && (listView = (ListView) dialog.findViewById(R.id.listView)) != null) {
                    listView.setVisibility(4);
                }
                Dialog dialog2 = tagSortDialog.mDialog;
                if (dialog2 != null && (progressBar = (ProgressBar) dialog2.findViewById(R.id.progressBar)) != null) {
                    progressBar.setVisibility(0);
                }
                return unit;
            case 1:
                ResultUtils.throwOnFailure(obj);
                ((ListView) obj2).setEnabled(false);
                return unit;
            case 2:
                ResultUtils.throwOnFailure(obj);
                ActivityHolder activityHolder = (ActivityHolder) obj2;
                // A null holder ends the block with null instead of the unit value.
                if (activityHolder == null) {
                    return null;
                }
                MapEditActivity mapEditActivity = (MapEditActivity) activityHolder.activity;
                // The activity's list of pending modifications is emptied before the result is set
                // and the screen finishes.
                ModifiedListUtils.clear(mapEditActivity.mapModifiedList);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The caller gets the edited map's id under the key mapId. setResult(-1) is
                // Activity.RESULT_OK, and finish closes the screen with that result.
                bundle.putString("mapId", mapEditActivity.getMap().getMapId());
                intent.putExtras(bundle);
                mapEditActivity.setResult(-1, intent);
                mapEditActivity.finish();
                return unit;
            case 3:
                ResultUtils.throwOnFailure(obj);
                ((Map) obj2).invalidate();
                return unit;
            default:
                ResultUtils.throwOnFailure(obj);
                // The default case only passes its stored ResultValue through as the block result.
                return (ResultValue) obj2;
        }
    }
}
