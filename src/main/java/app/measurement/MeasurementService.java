/*
 * Remote interface to a measurement service: logging events, setting and reading user properties
 * and conditional user properties, starting and ending sessions, uploading, setting default event
 * parameters and resetting data. Most calls are keyed by an AppInfo. Every method may throw
 * RemoteException. MeasurementServiceProxy implements it by writing the arguments into a Parcel.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface MeasurementService extends IInterface {
    /**
     * The lists are raw; the proxy fills them with ConditionalProperty or UserAttribute objects
     * read from the reply.
     */
    List getConditionalUserProperties(String origin, String name, AppInfo appInfo) throws RemoteException;

    void clearConditionalUserProperty(long timestamp, String name, String origin, String appId) throws RemoteException;

    void resetAnalyticsData( AppInfo appInfo) throws RemoteException;

    List getUserProperties(String appId, String origin, String name, boolean includeInternal) throws RemoteException;

    String getAppInstanceId( AppInfo appInfo) throws RemoteException;

    List getUserPropertiesFiltered(String origin, String name, boolean includeInternal,  AppInfo appInfo) throws RemoteException;

    void endSession( AppInfo appInfo) throws RemoteException;

    List getConditionalUserPropertiesFiltered(String appId, String origin, String name) throws RemoteException;

    void uploadAll( AppInfo appInfo) throws RemoteException;

    void setConditionalUserProperty( ConditionalProperty conditionalProperty,  AppInfo appInfo) throws RemoteException;

    void setDefaultEventParameters( Bundle bundle,  AppInfo appInfo) throws RemoteException;

    void logEvent( EventParcel eventParcel,  AppInfo appInfo) throws RemoteException;

    void startSession( AppInfo appInfo) throws RemoteException;

    void setUserProperty( UserAttribute userAttribute,  AppInfo appInfo) throws RemoteException;

    /**
     * Returns the bytes read from the reply for the given event and app id.
     */
    byte[] getEventPayload(EventParcel eventParcel, String appId) throws RemoteException;
}
