/*
 * Binder interface that reports a Status through separate error and completion callbacks.
 */
package elrevo.gemmorg.telemetry;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface StatusCallback extends IInterface {

    void onError(Status status);

    void onComplete(Status status);
}
