package app.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

public class TimeRangeListTest {

	@Test
	public void parsesContainsAndSerializesRanges() {
		TimeRangeList list = new TimeRangeList();
		list.parseRanges("9:0-11:30;13:15-17:45;");

		assertEquals(2, list.size());
		assertTrue(list.contains(10, 59));
		assertFalse(list.contains(11, 30));
		assertFalse(list.contains(12, 0));
		assertTrue(list.contains(13, 15));
		assertTrue(list.contains(15, 0));
		assertFalse(list.contains(17, 45));
		assertEquals("9:0-11:30;13:15-17:45;", list.serialize());

		// a night range passes midnight
		list = new TimeRangeList();
		list.parseRanges("22:0-6:0;");
		assertTrue(list.contains(23, 30));
		assertTrue(list.contains(2, 0));
		assertFalse(list.contains(12, 0));
	}

	@Test
	public void isActiveNowUsesTheTwentyFourHourClock() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		TimeRangeList now = new TimeRangeList();
		now.parseRanges(hour + ":0-" + (hour + 1) + ":0");
		assertTrue(now.isActiveNow(System.currentTimeMillis()));

		TimeRangeList opposite = new TimeRangeList();
		opposite.parseRanges(((hour + 12) % 24) + ":0-" + ((hour + 12) % 24 + 1) + ":0");
		assertFalse(opposite.isActiveNow(System.currentTimeMillis()));
	}

	@Test
	public void rangeWithinOneHourEndsAtItsEndMinuteAndAnEmptyMinuteReadsAsZero() {
		TimeRangeList list = new TimeRangeList();
		list.parseRanges("10:0-10:30;");
		assertTrue(list.contains(10, 15));
		assertFalse(list.contains(10, 45));
		list = new TimeRangeList();
		list.parseRanges("9:-11:;");
		assertEquals("9:0-11:0;", list.serialize());
	}
}
