/*
 * The numbers are computed and written inside invokeSuspend on each run. invoke asks create for a
 * fresh instance that shares the same views and the same LongRef, so the count stored in the ref
 * before launch is what gets shown. Any failure inside the body is printed and the block still
 * returns Unit, leaving views not yet written unchanged. Counts use %,d, so 1234567 shows as
 * 1,234,567 under an English locale.
 */
package app.ui;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.html.MapFiles;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import elrevo.gemmorg.lite.R;

import kotlin.jvm.internal.Ref;

import kotlin.ResultKt;

import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * Fills the storage panel: maps used, how many more fit in free space, and remaining maps under
 * the lite limit. A coroutine block for the main dispatcher.
 */
public final class StorageInfoUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TextView $usedText;
    /**
     * Shared by reference with every instance that create makes; element holds the number of
     * stored maps.
     */
    public final Ref.LongRef $usageRef;
    public final TextView $freeText;
    public final FullVersionDialog parent;
    public final TextView $remainingText;
    public final AppCompatImageButton $warningRemaining;

    public StorageInfoUpdater(TextView textView, Ref.LongRef longRef, TextView textView2, FullVersionDialog fullVersionDialog, TextView textView3, AppCompatImageButton appCompatImageButton, Continuation continuation) {
        super(2, continuation);
        this.$usedText = textView;
        this.$usageRef = longRef;
        this.$freeText = textView2;
        this.parent = fullVersionDialog;
        this.$remainingText = textView3;
        this.$warningRemaining = appCompatImageButton;
    }

    /** The count as a plain number; the continuation comes with create when the block runs. */
    public StorageInfoUpdater(TextView textView, long mapCount, TextView textView2, FullVersionDialog fullVersionDialog, TextView textView3, AppCompatImageButton appCompatImageButton) {
        // A fresh LongRef is made and the count is stored in it after delegation, because the
        // delegated constructor takes the ref itself.
        this(textView, new Ref.LongRef(), textView2, fullVersionDialog, textView3, appCompatImageButton, null);
        this.$usageRef.element = mapCount;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((StorageInfoUpdater) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StorageInfoUpdater(this.$usedText, this.$usageRef, this.$freeText, this.parent, this.$remainingText, this.$warningRemaining, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        TextView remainingText = this.$remainingText;
        FullVersionDialog fullVersionDialog = this.parent;
        Object[] usedArgs = new Object[1];
        Ref.LongRef usageRef = this.$usageRef;
        // throwOnFailure sits before the try, so a failed resumed value propagates instead of
        // being printed below.
        ResultKt.throwOnFailure(obj);
        try {
            TextView usedText = this.$usedText;
            long usedCount = usageRef.element;
            usedArgs[0] = new Long(usedCount);
            usedText.setText(String.format("%,d", Arrays.copyOf(usedArgs, 1)));
            TextView freeText = this.$freeText;
            Activity activity = fullVersionDialog.requireHostActivity();
            long mapCount = usageRef.element;
            CompletableFuture loadTask = MapFiles.loadTask;
            File mapDirectory = MapFiles.getMapDirectory(activity);
            long freeCount;
            if (mapDirectory == null) {
                // -1 marks an unknown estimate when the map directory cannot be found, and it is
                // shown as is.
                freeCount = -1L;
            } else {
                long directorySize = MapFiles.directorySize(mapDirectory);
                File dataDirectory = Environment.getDataDirectory();
                StatFs statFs = new StatFs(dataDirectory.getPath());
                long blockSize = statFs.getBlockSizeLong();
                // Free bytes come from the partition holding Environment.getDataDirectory().
                long availableBytes = statFs.getAvailableBlocksLong() * blockSize;
                // For example, 1,000,000 bytes over 10 maps averages 100,000 bytes, so 5,000,000
                // free bytes give 50.
                try {
                    // free space divided by the average size of one map
                    freeCount = availableBytes / (directorySize / mapCount);
                } catch (Exception e) {
                    // Reached when the average cannot be formed. Zero maps, or a directory smaller
                    // in bytes than the map count, make the divisor 0 and throw
                    // ArithmeticException, and the fixed divisor is used instead.
                    freeCount = availableBytes / 61440;
                }
            }
            freeText.setText(String.format("%,d", Arrays.copyOf(new Object[]{new Long(freeCount)}, 1)));
            // The lite notice, the remaining count and the warning button appear only when
            // limitReached is set; otherwise they keep their layout state.
            if (fullVersionDialog.limitReached) {
                ((TextView) fullVersionDialog.getContentView().findViewById(R.id.textViewLiteVersion)).setVisibility(0);
                Object[] remainingArgs = new Object[1];
                // Clamped at zero, so 35 maps against a maximum of 30 show 0, not -5.
                long remaining = Math.max(fullVersionDialog.maxMapAmount - usageRef.element, 0L);
                remainingArgs[0] = new Long(remaining);
                remainingText.setText(String.format("%,d", Arrays.copyOf(remainingArgs, 1)));
                remainingText.setVisibility(0);
                this.$warningRemaining.setVisibility(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Unit.INSTANCE;
    }
}
