/*
 * Writes an Event and an Instance into a Parcel and reads each back through its CREATOR, checking
 * every field, including that a null id survives as null. roundTrip holds the shared path: write,
 * rewind, recreate, recycle.
 */
package de.prinevan.count_it.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T roundTrip(Parcelable in, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            in.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it is rewound before the creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Recycled in finally, even when the creator throws.
            parcel.recycle();
        }
    }

    @Test
    public void eventAndInstanceSurviveParcelling() {
        Event event = new Event();
        event.setId(4L);
        event.setEventName("coffee");
        event.setEventDescription("cups");
        event.setEventCounter(5);
        event.setCounterLimit(6);
        event.setCounterMultiplier(1.5);
        event.setCounterType(1);
        event.setCounterTimespan(2);
        event.setSortOrder(7);
        event.setCreated(new Date(123456789L));

        // Every field is set to a distinct value so a swapped field would show up.
        Event copy = roundTrip(event, Event.CREATOR);
        assertEquals(Long.valueOf(4), copy.getId());
        assertEquals("coffee", copy.getEventName());
        assertEquals("cups", copy.getEventDescription());
        assertEquals(5, copy.getEventCounter());
        assertEquals(6, copy.getCounterLimit());
        // The zero delta requires the double 1.5 to come back exactly.
        assertEquals(1.5, copy.getCounterMultiplier(), 0);
        assertEquals(1, copy.getCounterType());
        assertEquals(2, copy.getCounterTimespan());
        assertEquals(7, copy.getSortOrder());
        assertEquals(new Date(123456789L), copy.getCreated());
        // A second trip with a null id checks the unsaved case, which has to be marked separately
        // from a real id.
        event.setId(null);
        assertNull(roundTrip(event, Event.CREATOR).getId());

        Instance instance = roundTrip(new Instance(9L, new Date(1000L), 4L, Instance.Type.Subtraction), Instance.CREATOR);
        assertEquals(Long.valueOf(9), instance.getId());
        assertEquals(new Date(1000L), instance.getTimestamp());
        assertEquals(Long.valueOf(4), instance.getEventId());
        assertEquals(Instance.Type.Subtraction, instance.getType());
        // An unsaved Instance has a null id as well, and its Addition type must survive.
        Instance unsaved = roundTrip(new Instance(null, new Date(1000L), 4L, Instance.Type.Addition), Instance.CREATOR);
        assertNull(unsaved.getId());
        assertEquals(Instance.Type.Addition, unsaved.getType());
    }
}
