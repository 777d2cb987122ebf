/*
 * Holds a conditional user property (an attribute tied to an app, with its origin, creation time
 * and active flag) together with the trigger, timeout and expiry events and their timings, and
 * writes it into an Android Parcel. Both constructors fill the same eleven fields. writeToParcel
 * then emits those fields inside one object header, each under a fixed numeric id. The reading
 * side, reached through CREATOR when the service proxy reads lists of these back, must use the
 * same ids.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import checks.Checks;
import parcelables.AbstractParcelable;
import parcels.ParcelWriter;

public final class ConditionalProperty extends AbstractParcelable {
    public static final Parcelable.Creator<ConditionalProperty> CREATOR = new ConditionalPropertyCreator(0);
    public String appId;
    public boolean active;
    public long creationTime;
    public UserAttribute attribute;
    public String origin;
    public String triggerName;
    /**
     * triggerEvent, expiredEvent and timeToLive are final, so unlike the other public fields they
     * cannot change once a constructor has run.
     */
    public final EventParcel triggerEvent;
    public long triggerTimeout;
    public EventParcel timedOutEvent;
    public final EventParcel expiredEvent;
    public final long timeToLive;

    /**
     * Copies field by field, so the attribute and event objects are shared by reference: changing
     * one through the copy also changes it in the source. The argument goes to Checks.checkNotNull
     * before any field is read.
     */
    public ConditionalProperty(ConditionalProperty conditionalProperty) {
        Checks.checkNotNull(conditionalProperty);
        appId = conditionalProperty.appId;
        origin = conditionalProperty.origin;
        attribute = conditionalProperty.attribute;
        creationTime = conditionalProperty.creationTime;
        active = conditionalProperty.active;
        triggerName = conditionalProperty.triggerName;
        triggerEvent = conditionalProperty.triggerEvent;
        triggerTimeout = conditionalProperty.triggerTimeout;
        timedOutEvent = conditionalProperty.timedOutEvent;
        timeToLive = conditionalProperty.timeToLive;
        expiredEvent = conditionalProperty.expiredEvent;
    }

    public ConditionalProperty( String appId,  String origin, UserAttribute attribute, long creationTime, boolean active, String triggerName,  EventParcel triggerEvent, long triggerTimeout,  EventParcel timedOutEvent, long timeToLive,  EventParcel expiredEvent) {
        this.appId = appId;
        this.origin = origin;
        this.attribute = attribute;
        this.creationTime = creationTime;
        this.active = active;
        this.triggerName = triggerName;
        this.triggerEvent = triggerEvent;
        this.triggerTimeout = triggerTimeout;
        this.timedOutEvent = timedOutEvent;
        this.timeToLive = timeToLive;
        this.expiredEvent = expiredEvent;
    }

    @Override
    public final void writeToParcel( Parcel parcel, int i) {
        // Field ids run from 2 to 12 in the order below. Changing an id or a field's type here
        // means the reading side must change with it.
        int header = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeString(parcel, 2, appId);
        ParcelWriter.writeString(parcel, 3, origin);
        ParcelWriter.writeParcelable(parcel, 4, attribute, i);
        // Primitive fields get an explicit field header with their byte size: 8 for each long and
        // 4 for the int that carries the boolean.
        ParcelWriter.writeFieldHeader(parcel, 5, 8);
        parcel.writeLong(creationTime);
        ParcelWriter.writeFieldHeader(parcel, 6, 4);
        // The boolean is sent as an int, 1 for true and 0 for false.
        parcel.writeInt(active ? 1 : 0);
        ParcelWriter.writeString(parcel, 7, triggerName);
        ParcelWriter.writeParcelable(parcel, 8, triggerEvent, i);
        ParcelWriter.writeFieldHeader(parcel, 9, 8);
        parcel.writeLong(triggerTimeout);
        ParcelWriter.writeParcelable(parcel, 10, timedOutEvent, i);
        ParcelWriter.writeFieldHeader(parcel, 11, 8);
        parcel.writeLong(timeToLive);
        ParcelWriter.writeParcelable(parcel, 12, expiredEvent, i);
        // Closes the object opened by beginObjectHeader, passing back the value that call
        // returned.
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
