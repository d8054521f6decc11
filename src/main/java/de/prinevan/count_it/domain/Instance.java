/*
 * Records one change to an event's counter: a row id, a timestamp, the owning event's id, and
 * whether the change was an addition or a subtraction. The fields are mapped to columns through
 * Cupboard, and the object can pass between components as a Parcelable. Values are fixed at
 * construction and exposed only through getters. writeToParcel and the Parcel constructor handle
 * id, timestamp, event id and type in the same order.
 */
package de.prinevan.count_it.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nl.qbusict.cupboard.annotation.Column;

public class Instance implements Parcelable {


    public enum Type {
        Addition, Subtraction
    }

    @Column("_id")
    private Long mId;
    @Column("instance_tstp")
    private Date mTimestamp;
    @Column("instance_type")
    private Type mType;

    @Column("event_id")
    private Long mEventId;

    public Instance(Long id, Date timestamp, Long eventId, Type type) {
        this.mTimestamp = timestamp;
        this.mType = type;
        this.mId = id;
        this.mEventId = eventId;
    }

    public Type getType() {
        return mType;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public Long getEventId() {
        return mEventId;
    }

    public Long getId() {
        return mId;
    }

    public Instance() {
    }

    /**
     * The type is read as an ordinal, so reordering the Type constants changes how written parcels
     * decode.
     */
    public Instance(Parcel source) {
        mId = getLongFromParcel(source);
        mTimestamp = new Date(source.readLong());
        mEventId = getLongFromParcel(source);
        mType = Type.values()[source.readInt()];

    }

    /**
     * -1 stands for null, so a real value of -1 comes back as null.
     */
    private void addLongToParcel(Parcel dest, Long val) {
        if (val == null) {
            dest.writeLong(-1);
        } else {
            dest.writeLong(val);
        }
    }

    private Long getLongFromParcel(Parcel source) {
        long val = source.readLong();
        if (val == -1) {
            return null;
        }
        return val;
    }

    public static final Parcelable.Creator<Instance> CREATOR = new Parcelable.Creator<Instance>() {
        @Override
        public Instance createFromParcel(Parcel source) {
            return new Instance(source);
        }

        @Override
        public Instance[] newArray(int size) {
            return new Instance[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        addLongToParcel(dest, mId);
        // mTimestamp and mType must be non-null here, because getTime() and ordinal() are called
        // on them.
        dest.writeLong(mTimestamp.getTime());
        addLongToParcel(dest, mEventId);
        dest.writeInt(mType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
