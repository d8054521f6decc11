/*
 * Extends Event with Cupboard-mapped instance columns for timestamp, Instance.Type and event id;
 * getInstance returns a new empty Instance.
 */
package de.prinevan.count_it.domain;

import java.util.Date;

import nl.qbusict.cupboard.annotation.Column;

public class EventInstance extends Event {


    @Column("instance_tstp")
    private Date mTimestamp;
    @Column("instance_type")
    private Instance.Type mType;

    @Column("event_id")
    private Long mEventId;

    public Instance getInstance() {
        return new Instance();
    }
}
