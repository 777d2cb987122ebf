package app.ui;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.html.MapFiles;

import async.TaskScope;

import coroutines.CoroutineContinuation;

import functions.TwoArgFunction;

import elrevo.gemmorg.lite.R;

import internal.LongRef;

import platform.ResultUtils;

import runtime.UnitValue;

import suspend.SuspendBlock;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * Fills the storage panel: maps used, how many more fit in free space, and remaining maps under
 * the lite limit.
 */
public final class StorageInfoUpdater extends SuspendBlock implements TwoArgFunction {
    public final TextView $usedText;
    public final LongRef $usageRef;
    public final TextView $freeText;
    public final FullVersionDialog parent;
    public final TextView $remainingText;
    public final AppCompatImageButton $warningRemaining;

    public StorageInfoUpdater(TextView textView, LongRef longRef, TextView textView2, FullVersionDialog fullVersionDialog, TextView textView3, AppCompatImageButton appCompatImageButton, CoroutineContinuation continuation) {
        super(2, continuation);
        this.$usedText = textView;
        this.$usageRef = longRef;
        this.$freeText = textView2;
        this.parent = fullVersionDialog;
        this.$remainingText = textView3;
        this.$warningRemaining = appCompatImageButton;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((StorageInfoUpdater) create((TaskScope) obj, (CoroutineContinuation) obj2)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final CoroutineContinuation create(Object obj, CoroutineContinuation continuation) {
        return new StorageInfoUpdater(this.$usedText, this.$usageRef, this.$freeText, this.parent, this.$remainingText, this.$warningRemaining, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        TextView remainingText = this.$remainingText;
        FullVersionDialog fullVersionDialog = this.parent;
        Object[] usedArgs = new Object[1];
        LongRef usageRef = this.$usageRef;
        ResultUtils.throwOnFailure(obj);
        try {
            TextView usedText = this.$usedText;
            long usedCount = usageRef.element;
            // usageRef holds the current map count; "%,d" adds grouping separators, e.g. 12345
            // shows as 12,345.
            usedArgs[0] = new Long(usedCount);
            usedText.setText(String.format("%,d", Arrays.copyOf(usedArgs, 1)));
            TextView freeText = this.$freeText;
            Activity activity = fullVersionDialog.requireHostActivity();
            long mapCount = usageRef.element;
            CompletableFuture loadTask = MapFiles.loadTask;
            File mapDirectory = MapFiles.getMapDirectory(activity);
            long freeCount;
            if (mapDirectory == null) {
                // -1 is shown when the map directory is unavailable.
                freeCount = -1L;
            } else {
                long directorySize = MapFiles.directorySize(mapDirectory);
                File dataDirectory = Environment.getDataDirectory();
                StatFs statFs = new StatFs(dataDirectory.getPath());
                long blockSize = statFs.getBlockSizeLong();
                long availableBytes = statFs.getAvailableBlocksLong() * blockSize;
                try {
                    // free space divided by the average size of one map
                    freeCount = availableBytes / (directorySize / mapCount);
                } catch (Exception e) {
                    // Fallback assumes 61440 bytes (60 KiB) per map.
                    freeCount = availableBytes / 61440;
                }
            }
            freeText.setText(String.format("%,d", Arrays.copyOf(new Object[]{new Long(freeCount)}, 1)));
            if (fullVersionDialog.limitReached) {
                ((TextView) fullVersionDialog.getContentView().findViewById(R.id.textViewLiteVersion)).setVisibility(0);
                Object[] remainingArgs = new Object[1];
                // Clamped at zero so a count over the limit never shows a negative remainder.
                long remaining = Math.max(fullVersionDialog.maxMapAmount - usageRef.element, 0L);
                remainingArgs[0] = new Long(remaining);
                remainingText.setText(String.format("%,d", Arrays.copyOf(remainingArgs, 1)));
                remainingText.setVisibility(0);
                this.$warningRemaining.setVisibility(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UnitValue.INSTANCE;
    }
}
