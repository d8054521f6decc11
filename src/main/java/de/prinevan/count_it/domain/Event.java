/*
 * Holds one counter definition whose fields map to database columns through Cupboard's @Column
 * annotations, and that Android components can pass to each other as a Parcelable. writeToParcel
 * and the Parcel constructor work as a pair: they write and read the same ten fields in the same
 * order. The nullable id is carried through a -1 marker by addLongToParcel and getLongFromParcel.
 * The no-argument constructor stamps the creation time, the copy constructor duplicates every
 * field, and all other state changes go through plain getters and setters.
 */
package de.prinevan.count_it.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nl.qbusict.cupboard.annotation.Column;

public class Event implements Parcelable {

    /**
     * Names three counter kinds, each with a numeric code from 1 to 3 and a lowercase name; the
     * event itself stores counterType as a plain int.
     */
    public enum CounterType {
        DAILY(1, "daily"), WEEKLY(2, "weekly"), MONTHLY(3, "monthly");

        private int mInternalValue;
        private String mName;

        CounterType(int val, String name) {
            this.mInternalValue = val;
            this.mName = name;
        }

        public int getInternalValue() {
            return mInternalValue;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * This is a boxed Long so that an unsaved event can carry a null id; the parcel code keeps
     * that null through the -1 marker.
     */
    @Column("_id")
    private Long _id;
    @Column("event_name")
    private String eventName;
    @Column("event_description")
    private String eventDescription;
    @Column("event_counter")
    private int eventCounter;
    @Column("counter_limit")
    private int counterLimit;
    @Column("counter_multiplier")
    private double counterMultiplier;
    @Column("counter_type")
    private int counterType;
    @Column("counter_timespan")
    private int counterTimespan;
    @Column("sort_order")
    private int sortOrder;
    @Column("created")
    private Date created;

    public Long getId() {
        return _id;
    }

    public void setId(Long _id) {
        this._id = _id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public int getEventCounter() {
        return eventCounter;
    }

    public void setEventCounter(int eventCounter) {
        this.eventCounter = eventCounter;
    }

    public int getCounterLimit() {
        return counterLimit;
    }

    public void setCounterLimit(int counterLimit) {
        this.counterLimit = counterLimit;
    }

    public double getCounterMultiplier() {
        return counterMultiplier;
    }

    public void setCounterMultiplier(double counterMultiplier) {
        this.counterMultiplier = counterMultiplier;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getCounterType() {
        return counterType;
    }

    public void setCounterType(int counterType) {
        this.counterType = counterType;
    }

    public int getCounterTimespan() {
        return counterTimespan;
    }

    public void setCounterTimespan(int counterTimespan) {
        this.counterTimespan = counterTimespan;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Sets created to the current time, so writeToParcel, which calls created.getTime(), works on
     * a fresh event without a setter call.
     */
    public Event() {
        this.created = new Date();
    }

    /**
     * Copies every field; created is shared with the source, so both events refer to the same Date
     * object.
     */
    public Event(Event event) {
        this._id = event._id;
        this.eventName = event.eventName;
        this.eventDescription = event.eventDescription;
        this.eventCounter = event.eventCounter;
        this.counterLimit = event.counterLimit;
        this.counterMultiplier = event.counterMultiplier;
        this.counterType = event.counterType;
        this.counterTimespan = event.counterTimespan;
        this.sortOrder = event.sortOrder;
        this.created = event.created;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
     * only shifts every later read.
     */
    public Event(Parcel source) {
        this._id = getLongFromParcel(source);
        this.eventName = source.readString();
        this.eventDescription = source.readString();
        this.eventCounter = source.readInt();
        this.counterLimit = source.readInt();
        this.counterMultiplier = source.readDouble();
        this.counterType = source.readInt();
        this.counterTimespan = source.readInt();
        this.sortOrder = source.readInt();
        this.created = new Date(source.readLong());
    }

    /**
     * Writes -1 in place of null, since a Parcel long cannot hold null; a real value of -1
     * therefore reads back as null.
     */
    private void addLongToParcel(Parcel dest, Long val) {
        if (val == null) {
            dest.writeLong(-1);
        } else {
            dest.writeLong(val);
        }
    }

    /**
     * Reverses addLongToParcel: -1 becomes null and any other value is boxed.
     */
    private Long getLongFromParcel(Parcel source) {
        long val = source.readLong();
        if (val == -1) {
            return null;
        }
        return val;
    }

    /**
     * Android uses this to rebuild Event objects from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        addLongToParcel(dest, _id);
        dest.writeString(eventName);
        dest.writeString(eventDescription);
        dest.writeInt(eventCounter);
        dest.writeInt(counterLimit);
        dest.writeDouble(counterMultiplier);
        dest.writeInt(counterType);
        dest.writeInt(counterTimespan);
        dest.writeInt(sortOrder);
        // created must be non-null here; it is sent as epoch milliseconds and rebuilt with new
        // Date(long).
        dest.writeLong(created.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
