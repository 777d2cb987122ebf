/*
 * Subclass of x_2 that passes binder, descriptor and code straight to its constructor.
 */
package elrevo.gemmorg.telemetry;

import android.os.IBinder;

import com.google.android.gms.internal.measurement.x_2;

public final class StatusBinder extends x_2 {

    public StatusBinder(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }

}
