/*
 * Runs one of seven short UI or I/O jobs picked by taskId, as a Kotlin suspend lambda: sharing a
 * backup zip, fading in a map, sharing an exported image, inserting an image, sorting a branch,
 * attaching a picked image, and copying a received backup into the cache directory. The three
 * argument slots hold different types for each id, and invoke, create and invokeSuspend must agree
 * on which slot holds what. invoke builds a fresh copy through create and runs invokeSuspend on it
 * at once, while run calls invokeSuspend on this instance. Most jobs return Unit; id 3 returns the
 * inserted element and the copy job returns a Boolean.
 */
package app.html;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BaseBundle;

import androidx.core.content.FileProvider;

import app.branch.Branch;
import app.map.root.RootBranch;
import app.mapedit.element.CursorElement;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

import app.element.Element;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;
import elrevo.gemmorg.ui.ProgressBar;

import image.ImageElement;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class BackupFileTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the branch in invoke, create and invokeSuspend; 0 to 5 pick their own case, and any
     * other value, including the 6 set by the intent constructor, runs the backup copy.
     */
    public final int taskId;
    /**
     * The three slots are positional and untyped; for ids 5 and 6 the typed constructors store
     * their parameters in a different order than they are passed, so go by the slot, not the
     * parameter position, when changing a case.
     */
    public final Object firstArg;
    public final Object thirdArg;
    public final Object secondArg;

    /**
     * General constructor that create uses for ids 0 to 4; arity 2 tells SuspendLambda that invoke
     * takes a scope and a continuation.
     */
    public BackupFileTask(Object first, Object second, Object third, Continuation continuation, int taskId) {
        super(2, continuation);
        this.taskId = taskId;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
    }

    /**
     * Fixes id 5 and puts the activity in thirdArg and the Uri in secondArg, which is where case 5
     * of invokeSuspend reads them.
     */
    public BackupFileTask(Bitmap first, MapEditActivity second, Uri third, Continuation continuation) {
        super(2, continuation);
        taskId = 5;
        firstArg = first;
        thirdArg = second;
        secondArg = third;
    }

    /**
     * Fixes id 6: the intent goes to firstArg, the first activity (used for its cache directory)
     * to thirdArg, and the second (used for its content resolver) to secondArg.
     */
    public BackupFileTask(MapManageActivity first, Intent second, MapManageActivity third, Continuation continuation) {
        super(2, continuation);
        taskId = 6;
        thirdArg= first;
        firstArg = second;
        secondArg = third;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Every branch does the same work: a new instance with the same arguments is created, and
        // its body runs once with Unit as the resumed value. A p1 that is not a CoroutineScope
        // fails with ClassCastException, even though create ignores it.
        int task = this.taskId;

        CoroutineScope coroutineScope = (CoroutineScope) p1;
        Continuation continuation = (Continuation) p2;
        switch (task){
            case 0:
                return ((BackupFileTask) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);

            case 1:
                return ((BackupFileTask) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);

            case 2:
                return ((BackupFileTask) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((BackupFileTask) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((BackupFileTask) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((BackupFileTask) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((BackupFileTask) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);

        }

    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies this task for a new completion. For id 5 and the default, the arguments are
        // passed crosswise so that the typed constructors put each one back in its original slot;
        // case 5, for example, passes thirdArg as the second parameter, which that constructor
        // stores in thirdArg again. Any id above 5 comes back as 6, which still runs the copy
        // branch.
        switch (taskId){
            case 0:
                return new BackupFileTask((File) firstArg, (Uri) secondArg, (MapManageActivity) thirdArg, completion, 0);
            case 1:
                return new BackupFileTask((Function0) firstArg, (Map) secondArg, (ProgressBar) thirdArg, completion, 1);
            case 2:
                return new BackupFileTask((File) firstArg, (Map) secondArg, (String) thirdArg, completion, 2);
            case 3:
                return new BackupFileTask((Map) firstArg, (Bitmap) secondArg, (Element) thirdArg, completion, 3);
            case 4:
                return new BackupFileTask((Map) firstArg, (Branch) secondArg,(Ref.ObjectRef) thirdArg, completion, 4);
            case 5:
                return new BackupFileTask((Bitmap) firstArg, (MapEditActivity) thirdArg, (Uri) secondArg, completion);
            default:
                return new BackupFileTask((MapManageActivity) thirdArg, (Intent) firstArg, (MapManageActivity) secondArg, completion);
        }

    }

    /**
     * Runs the task's body at once on the calling thread and returns its result (the copy result
     * as a Boolean for the restore copy, Unit for the others).
     */
    public final Object run() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Each branch first calls throwOnFailure, which rethrows if result carries a failure; with
        // Unit, which invoke and run pass, it does nothing.
        int task = this.taskId;
        Uri stream;
        boolean isCopied;
        Unit returnVal = Unit.INSTANCE;
        Object param3 = thirdArg;
        Object param2 = secondArg;
        Object param1 = firstArg;

        switch (task){

            case 0:
                // Offers the backup zip to a share target.
                ResultKt.throwOnFailure(result);
                MapManageActivity param3_activity = (MapManageActivity) param3;
                Uri uri = (Uri) param2;

                try{
                    // The refresh indicator is cleared before the chooser is built, so a failure
                    // while starting the chooser still leaves it off; such exceptions are only
                    // printed.
                    param3_activity.getRecyclerViewFragment().setSwipeRefreshing(false);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, "GeMMorgBackupFile");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("application/zip");
                    param3_activity.startActivity(Intent.createChooser(shareIntent, param3_activity.getResources().getText(R.string.backup_to)));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;


            case 1:
                // Fades the map in and hides the progress bar.
                ResultKt.throwOnFailure(result);
                Function0 param1_supplier = (Function0) param1;
                Map param2_map = (Map) param2;
                ProgressBar param3_progressBar = (ProgressBar) param3;

                // The supplier runs before the map becomes visible, so its work is done before the
                // fade starts; its return value is dropped.
                param1_supplier.invoke();
                param2_map.setVisibility(0);
                // The keyframes 0, 0, 1 over 1500 ms keep the map transparent for about the first
                // half and then fade it in; the property name resolves to the view's alpha setter.
                ObjectAnimator animator = ObjectAnimator.ofFloat(param2_map, "Alpha", new float[]{0.0f, 0.0f, 1.0f});
                animator.setDuration(1500);
                animator.start();
                // The progress bar hides as soon as the animation starts, not when it ends.
                param3_progressBar.hide();
                break;

            case 2:
                // Shares the exported image file with the map title and its tags as text.
                ResultKt.throwOnFailure(result);
                Map param2_map2 = (Map) param2;
                java.lang.String param3_fileFormat = (String) param3;

                File file = (File) param1;
                // A null file means nothing was exported, and no chooser is shown.
                if(file != null){
                    try{
                        Intent shareIntent = new Intent();
                        // The read grant lets the chosen app open the FileProvider URI, which is
                        // built with the authority from the string resource.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setAction(Intent.ACTION_SEND);
                        stream = FileProvider.getUriForFile(param2_map2.getContext(), param2_map2.getContext().getString(R.string.file_provider_authority), file);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, param2_map2.getRoot().getSingleLineText());
                        String appName = param2_map2.getContext().getResources().getText(R.string.app_name).toString();
                        StringBuilder tagListText = new StringBuilder();
                        Iterable tagList = param2_map2.getTagList();
                        ArrayList filteredTags = new ArrayList<>();
                        // Tags equal to the app name are dropped because the app name is always
                        // added as the first hashtag.
                        for (Object tagElement : tagList) {
                            if (!Intrinsics.areEqual(appName, (String) tagElement)) {
                                filteredTags.add(tagElement);
                            }
                        }
                        for (Object tagElement : filteredTags) {
                            String tag = (String) tagElement;
                            tagListText.append(" #");
                            // Hashtags must not contain whitespace.
                            Pattern pattern = Pattern.compile("\\s");
                            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                            Intrinsics.checkNotNullParameter(tag, "input");
                            String replaced = pattern.matcher(tag).replaceAll("");
                            Intrinsics.checkNotNullExpressionValue(replaced, "replaceAll(...)");
                            tagListText.append(replaced);
                        }
                        // With title Trip, app name A and tags road plan and A, the text is Trip,
                        // a newline, then #A #roadplan.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, param2_map2.getRoot().getSingleLineText() + "\n#" + appName + tagListText);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, stream);
                        // "svg" maps to image/svg+xml and "pdf" to application/pdf; any other
                        // format is appended as is, so "png" gives image/png.
                        shareIntent.setType(Intrinsics.areEqual(param3_fileFormat, "svg") ? "image/svg+xml" : Intrinsics.areEqual(param3_fileFormat, "pdf") ? "application/pdf" : "image/" + param3_fileFormat);
                        param2_map2.getContext().startActivity(Intent.createChooser(shareIntent, param2_map2.getContext().getResources().getText(R.string.share_map_to)));
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                break;

            case 3:
                // Adds the bitmap as an image element next to the given element.
                ResultKt.throwOnFailure(result);

                Map param1_map = (Map) param1;
                Bitmap saveBmp= (Bitmap) param2;
                Element cursorElm = (Element) param3;

                // Unlike the other tasks, this one returns the result of insertImage instead
                // of Unit.
                return param1_map.getMapEditActivity().insertImage(saveBmp, cursorElm, true, true);

            case 4:
                // Sorts the target branch and reports through the result holder.
                ResultKt.throwOnFailure(result);
                Map param1_map2 = (Map) param1;
                Branch param2_targetBranch = (Branch) param2;
                Ref.ObjectRef param3_sortResult = (Ref.ObjectRef) param3;

                // The lambda stores the target branch in the holder when the sort calls it back;
                // this case returns Unit right after the call, so a caller sees the holder set
                // only once that callback has run.
                param1_map2.getMapEditActivity().sortBranchInBackground(param2_targetBranch, false, true, 2, true, () -> { param3_sortResult.element = param2_targetBranch; return Unit.INSTANCE; });
                break;

            case 5:
                // Adds the picked image, or stores its URI on the cursor element.
                ResultKt.throwOnFailure(result);

                Bitmap bmp = (Bitmap) param1;
                MapEditActivity editActivity = (MapEditActivity) param3;
                Uri hintUri = (Uri) param2;

                // With no bitmap, or when the cursor already is an image, no element is added and
                // the URI becomes the cursor element's link; a root branch keeps its text colour.
                if (bmp == null || editActivity.getMap().getCursorElement() instanceof ImageElement) {
                    if (!(editActivity.getMap().getCursorElement() instanceof RootBranch)) {
                        editActivity.getMap().getCursorElement().textColor = -16737844;
                    }
                    CursorElement cursorElement = editActivity.getMap().getCursorElement();
                    String str1 = hintUri.toString();
                    Intrinsics.checkNotNullExpressionValue(str1, "toString(...)");
                    cursorElement.link = str1;
                } else {
                    // Otherwise a new image element is added, and its link is set only when one
                    // was created.
                    CursorElement imageElement = editActivity.insertImage(bmp, editActivity.getMap().getCursorElement() instanceof Element ? (Element) editActivity.getMap().getCursorElement() : null, true, true);
                    if (imageElement != null) {
                        String str2 = hintUri.toString();
                        Intrinsics.checkNotNullExpressionValue(str2, "toString(...)");
                        imageElement.link = str2;
                    }
                }
                // Both paths change the map, so it is marked modified and redrawn either way.
                editActivity.getMap().setModified(true);
                editActivity.getMap().invalidate();
                break;
            default:
                // Copies the backup passed with the intent into the cache directory.
                Intent intent = (Intent) param1;
                MapManageActivity activity = (MapManageActivity) param3;
                MapManageActivity activity2 = (MapManageActivity) param2;

                ResultKt.throwOnFailure(result);
                try {
                    // The copy always goes to the same cache file name, and FileOutputStream
                    // truncates that file, so each restore replaces the previous copy.
                    File backupCopy = new File(activity.getCacheDir(), "restoredFile.zip");
                    Uri data = intent.getData();
                    if (data == null) {

                        BaseBundle extras = intent.getExtras();

                        // When the intent has no data URI, the EXTRA_STREAM extra is used instead;
                        // a missing extra, or one that is not a Uri, gives false.
                        Object parcelable = extras != null ? extras.get(Intent.EXTRA_STREAM) : null;
                        if(parcelable instanceof Uri){
                            data = (Uri) parcelable;
                        }else{
                            data = null;
                        }

                        if (data == null) {
                            isCopied = false;
                            return Boolean.valueOf(isCopied);
                        }
                    }

                    InputStream openInputStream = activity2.getContentResolver().openInputStream(data);
                    if (openInputStream != null) {
                        InputStream input = openInputStream;
                        try {
                            FileOutputStream output = new FileOutputStream(backupCopy);
                            long bytesCopied;
                            try {
                                // Copies in 8192-byte chunks until the end of the stream. On
                                // failure, closeFinally closes the output while keeping the
                                // original throwable, which is rethrown to the outer handler; that
                                // handler closes the input the same way.
                                bytesCopied = ByteStreamsKt.copyTo(input, output, 8192);
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(output, th);
                                throw th;
                            }
                            output.close();
                            Long copiedBytes = Long.valueOf(bytesCopied);
                        } catch (Throwable th3) {
                            CloseableKt.closeFinally(input, th3);
                            throw th3;
                        }
                        input.close();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    isCopied = false;
                    return Boolean.valueOf(isCopied);
                }
                isCopied = true;
                return Boolean.valueOf(isCopied);
        }
        return returnVal;
    }
}
