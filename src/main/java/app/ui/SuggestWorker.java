/*
 * Suspend lambda with four bodies, selected by variant, that finish work on a coroutine: variants
 * 0 and 1 show text in a SuggestInfoWindow, and 2 and 3 insert a bitmap into the map editor. The
 * fields first, second, third and extra hold different types per variant. create copies them into
 * a fresh instance and invoke runs it, so the types given at construction must match what
 * invokeSuspend casts them to. No body suspends, so each runs to its end in one call.
 */
package app.ui;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;

import kotlinx.coroutines.CoroutineScope;

import app.branch.Branch;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import app.mapedit.element.CursorElement;

import app.element.Element;

import kotlin.jvm.functions.Function2;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.map.Map;
import elrevo.gemmorg.ui.SuggestInfoWindow;

import java.io.Serializable;

import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SuggestWorker extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the body; the five-argument constructor always sets 1.
     */
    public final int variant;
    public final Object third;
    public final Object first;
    public final Object second;
    public final Serializable extra;

    /**
     * Variant 1 stores its arguments in a rotated order: the text in third, the window in first,
     * and the two holders in second and extra.
     */
    public SuggestWorker(SpannableString spannableString, SuggestInfoWindow suggestInfoWindow, Ref.ObjectRef resultHolder, Ref.BooleanRef valueHolder, Continuation resumable) {
        super(2, resumable);
        this.variant = 1;
        this.third = spannableString;
        this.first = suggestInfoWindow;
        this.second = resultHolder;
        this.extra = valueHolder;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scopeArg, Object resumableArg) {
        int variant = this.variant;
        CoroutineScope scope = (CoroutineScope) scopeArg;
        Continuation resumable = (Continuation) resumableArg;
        switch (variant) {
            case 0:
                SuggestWorker suggestWorker = (SuggestWorker) create(scope, resumable);
                Unit unit = Unit.INSTANCE;
                suggestWorker.invokeSuspend(unit);
                return unit;
            case 1:
                SuggestWorker suggestWorker2 = (SuggestWorker) create(scope, resumable);
                Unit unit2 = Unit.INSTANCE;
                suggestWorker2.invokeSuspend(unit2);
                return unit2;
            case 2:
                SuggestWorker suggestWorker3 = (SuggestWorker) create(scope, resumable);
                Unit unit3 = Unit.INSTANCE;
                suggestWorker3.invokeSuspend(unit3);
                return unit3;
            default:
                SuggestWorker suggestWorker4 = (SuggestWorker) create(scope, resumable);
                Unit unit4 = Unit.INSTANCE;
                suggestWorker4.invokeSuspend(unit4);
                return unit4;
        }
    }

    @Override
    public final Continuation create(Object value, Continuation resumable) {
        switch (this.variant) {
            case 0:
                return new SuggestWorker((SuggestInfoWindow) this.first, (Ref.ObjectRef) this.second, (Ref.ObjectRef) this.third, (Ref.BooleanRef) this.extra, resumable, 0);
            case 1:
                return new SuggestWorker((SpannableString) this.third, (SuggestInfoWindow) this.first, (Ref.ObjectRef) this.second, (Ref.BooleanRef) this.extra, resumable);
            case 2:
                return new SuggestWorker((Map) this.first, (Bitmap) this.second, (Element) this.third, (String) this.extra, resumable, 2);
            default:
                return new SuggestWorker((Branch) this.first, (Map) this.second, (Bitmap) this.third, (String) this.extra, resumable, 3);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int variant = this.variant;
        Unit unit = Unit.INSTANCE;
        Serializable extra = this.extra;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (variant) {
            case 0:
                // throwOnFailure rethrows if the resume value is a failure, before any UI work.
                // The holders are read now, not at construction, so values placed in them after
                // the worker was made are the ones shown.
                ResultKt.throwOnFailure(result);
                ((SuggestInfoWindow) first).showText((Spannable) ((Ref.ObjectRef) second).element, (Bitmap) ((Ref.ObjectRef) third).element, ((Ref.BooleanRef) extra).element);
                return unit;
            case 1:
                ResultKt.throwOnFailure(result);
                SuggestInfoWindow suggestInfoWindow = (SuggestInfoWindow) first;
                Ref.ObjectRef resultHolder = (Ref.ObjectRef) second;
                Ref.BooleanRef valueHolder = (Ref.BooleanRef) extra;
                SpannableString spannableString = (SpannableString) third;
                // A null text skips the window entirely; an exception from showText is logged and
                // does not escape.
                if (spannableString != null) {
                    try {
                        suggestInfoWindow.showText(spannableString, (Bitmap) resultHolder.element, valueHolder.element);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return unit;
            case 2:
                ResultKt.throwOnFailure(result);
                try {
                    // The image goes to the given element (MapEditActivity.insertImage); the caption
                    // is set only when an element was created.
                    CursorElement addImageElement = ((Map) first).getMapEditActivity().insertImage((Bitmap) second, (Element) third, true, true);
                    if (addImageElement != null) {
                        addImageElement.text = (String) extra;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return unit;
            default:
                Branch branch = (Branch) first;
                ResultKt.throwOnFailure(result);
                try {
                    // The image is added only to a branch with no images yet; otherwise nothing
                    // changes.
                    if (branch.getImages().isEmpty()) {
                        CursorElement insertImage = ((Map) second).getMapEditActivity().insertImage((Bitmap) third, branch, false, false);
                        String text = (String) extra;
                        if (insertImage != null) {
                            // A null caption throws here; the catch below logs it, and the caption
                            // is not set.
                            Intrinsics.checkNotNull(text);
                            insertImage.text = text;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return unit;
        }
    }

    /**
     * Constructor for variants 0, 2 and 3, storing its arguments in the fields of the same name.
     */
    public SuggestWorker(Object first, Object second, Object third, Serializable extra, Continuation resumable, int variant) {
        super(2, resumable);
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
        this.extra = extra;
    }
}
