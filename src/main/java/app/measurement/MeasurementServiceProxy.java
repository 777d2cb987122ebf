/*
 * Client side of MeasurementService. Each method packs its arguments into a Parcel obtained from d
 * and hands it to the superclass together with an integer, and each of the fifteen methods uses a
 * different integer. Methods that return data get a reply Parcel from y, read the result, recycle
 * the reply and return; void methods pass the data to z and read nothing back. The order of the
 * writes in each method is the wire format, so it must match the order in which the remote side
 * reads.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.z_2;

import java.util.ArrayList;
import java.util.List;

public final class MeasurementServiceProxy extends com.google.android.gms.internal.measurement.x_2 implements MeasurementService {
    public MeasurementServiceProxy(IBinder iBinder) {
        // The superclass receives the binder together with the interface name string.
        super(iBinder, "com.google.android.gms.measurement.internal.IMeasurementService", 0);
    }

    @Override
    public final List getConditionalUserProperties(String origin, String name, AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        data.writeString(origin);
        data.writeString(name);
        z_2.c(data, appInfo);
        Parcel reply = y(data, 16);
        ArrayList createTypedArrayList = reply.createTypedArrayList(ConditionalProperty.CREATOR);
        reply.recycle();
        return createTypedArrayList;
    }

    @Override
    public final void clearConditionalUserProperty(long timestamp, String name, String origin, String appId) throws RemoteException {
        Parcel data = d();
        data.writeLong(timestamp);
        data.writeString(name);
        data.writeString(origin);
        data.writeString(appId);
        z(data, 10);
    }

    @Override
    public final void resetAnalyticsData(AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, appInfo);
        z(data, 4);
    }

    @Override
    public final List getUserProperties(String appId, String origin, String name, boolean includeInternal) throws RemoteException {
        Parcel data = d();
        // the first argument is always sent as null
        data.writeString(null);
        data.writeString(origin);
        data.writeString(name);
        ClassLoader classLoader = z_2.a;
        // The boolean goes as an int, 1 or 0, just as in getUserPropertiesFiltered.
        data.writeInt(includeInternal ? 1 : 0);
        Parcel reply = y(data, 15);
        ArrayList createTypedArrayList = reply.createTypedArrayList(UserAttribute.CREATOR);
        reply.recycle();
        return createTypedArrayList;
    }

    @Override
    public final String getAppInstanceId(AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, appInfo);
        Parcel reply = y(data, 11);
        // The whole result is one string read from the reply.
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }

    @Override
    public final List getUserPropertiesFiltered(String origin, String name, boolean includeInternal, AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        data.writeString(origin);
        data.writeString(name);
        ClassLoader classLoader = z_2.a;
        data.writeInt(includeInternal ? 1 : 0);
        z_2.c(data, appInfo);
        Parcel reply = y(data, 14);
        ArrayList createTypedArrayList = reply.createTypedArrayList(UserAttribute.CREATOR);
        reply.recycle();
        return createTypedArrayList;
    }

    @Override
    public final void endSession(AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, appInfo);
        z(data, 18);
    }

    @Override
    public final List getConditionalUserPropertiesFiltered(String appId, String origin, String name) throws RemoteException {
        Parcel data = d();
        // the first argument is always sent as null
        data.writeString(null);
        data.writeString(origin);
        data.writeString(name);
        Parcel reply = y(data, 17);
        // The reply is read with the same creator as getConditionalUserProperties, so both calls
        // yield the same element type.
        ArrayList createTypedArrayList = reply.createTypedArrayList(ConditionalProperty.CREATOR);
        reply.recycle();
        return createTypedArrayList;
    }

    @Override
    public final void uploadAll(AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, appInfo);
        z(data, 20);
    }

    @Override
    public final void setConditionalUserProperty(ConditionalProperty conditionalProperty, AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, conditionalProperty);
        z_2.c(data, appInfo);
        z(data, 12);
    }

    @Override
    public final void setDefaultEventParameters(Bundle bundle, AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, bundle);
        z_2.c(data, appInfo);
        z(data, 19);
    }

    @Override
    public final void logEvent(EventParcel eventParcel, AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, eventParcel);
        z_2.c(data, appInfo);
        z(data, 1);
    }

    @Override
    public final void startSession(AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, appInfo);
        z(data, 6);
    }

    @Override
    public final void setUserProperty(UserAttribute userAttribute, AppInfo appInfo) throws RemoteException {
        Parcel data = d();
        z_2.c(data, userAttribute);
        z_2.c(data, appInfo);
        z(data, 2);
    }

    @Override
    public final byte[] getEventPayload(EventParcel eventParcel, String appId) throws RemoteException {
        Parcel data = d();
        // The event is written first and the app id string after it; the reply is read as one byte
        // array.
        z_2.c(data, eventParcel);
        data.writeString(appId);
        Parcel reply = y(data, 9);
        byte[] createByteArray = reply.createByteArray();
        reply.recycle();
        return createByteArray;
    }
}
