/*
 * Links an app widget id to an event id, with its own row id and creation date, as a
 * Cupboard-mapped row that can also pass between components as a Parcelable. Unlike Event, the
 * no-argument constructor leaves created null, so created must be set before writeToParcel is
 * called. Both write and read use the field order id, event id, widget id, created.
 */
package de.prinevan.count_it.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nl.qbusict.cupboard.annotation.Column;

public class WidgetEvent implements Parcelable {

  @Column("_id")
  private Long _id;
  @Column("event_id")
  private Long eventId;
  @Column("widget_id")
  private Integer widgetId;
  @Column("created")
  private Date created;

  public Long getId() {
    return _id;
  }

  public void setId(Long _id) {
    this._id = _id;
  }

  public Long getEventId() {
    return eventId;
  }

  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }

  public Integer getWidgetId() {
    return widgetId;
  }

  public void setWidgetId(Integer widgetId) {
    this.widgetId = widgetId;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public WidgetEvent() {
  }

  public WidgetEvent(long id) {
    this._id = id;
  }

  /**
   * Copies every field; the created Date object is shared with the source.
   */
  public WidgetEvent(WidgetEvent event) {
    this._id = event._id;
    this.eventId = event.eventId;
    this.widgetId = event.widgetId;
    this.created = event.created;
  }

  /**
   * Only the row id goes through the -1 null marker; eventId and widgetId are read as plain values
   * and boxed.
   */
  public WidgetEvent(Parcel source) {
    this._id = getLongFromParcel(source);
    this.eventId = source.readLong();
    this.widgetId = source.readInt();
    this.created = new Date(source.readLong());
  }

  private void addLongToParcel(Parcel dest, Long val) {
    if(val == null) {
      dest.writeLong(-1);
    } else {
      dest.writeLong(val);
    }
  }

  private Long getLongFromParcel(Parcel source) {
    long val = source.readLong();
    if(val == -1) {
      return null;
    }
    return val;
  }

  public static final Parcelable.Creator<WidgetEvent> CREATOR = new Parcelable.Creator<WidgetEvent>() {
    @Override
    public WidgetEvent createFromParcel(Parcel source) {
      return new WidgetEvent(source);
    }

    @Override
    public WidgetEvent[] newArray(int size) {
      return new WidgetEvent[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    addLongToParcel(dest, _id);
    // eventId and widgetId are unboxed here, so both must be non-null.
    dest.writeLong(eventId);
    dest.writeInt(widgetId);
    dest.writeLong(created.getTime());
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
