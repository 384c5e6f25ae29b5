/*
 * Robolectric test that walks the events calendar of the sample church. It checks the month header
 * and which days carry events, the limits of month navigation, a day's event list, an event's
 * details and its map link, and then unwinds the screens with back presses. The
 * currentCalendarPosition field is set before the activity is built, because the screen reads it
 * at creation. Two helpers read the day models behind the grid and the text of labels.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.models.SFDayModel;
import com.selriro.thesharefaithapp.testing.AppFlow;
import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SFCalendarActivityTest {

    @ClassRule
    public static final AppServe SERVER = new AppServe();

    /**
     * Returns the adapter index of a day in the displayed month. Cells padded in from a
     * neighbouring month are skipped through mIsCurrentMonth, so if the grid also shows a trailing
     * "3" from the next month, day 3 still resolves to the current month's cell. It throws
     * AssertionError so that a missing day fails the test and names the day.
     */
    private static int cellOf(GridView grid, int dayOfMonth) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SFDayModel day = (SFDayModel) grid.getAdapter().getItem(i);
            if (day.mIsCurrentMonth && day.mDayOfMonth == dayOfMonth) {
                return i;
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    /**
     * Reads a label's text as a String so it can be compared with assertEquals.
     */
    private static String text(SFCalendarActivity calendar, int id) {
        return ((TextView) calendar.findViewById(id)).getText().toString();
    }

    @Test
    public void theCalendarShowsEventMonthsAndOpensADaysEventsAndTheirDetails() throws Exception {
        // This class has a single test, so setup happens inline rather than in a @Before method.
        AppFlow.withSampleChurch();
        // Position 6 selects the events section.
        SFApplication.getInstance().currentCalendarPosition = 6;
        SFCalendarActivity calendar = Robolectric.buildActivity(SFCalendarActivity.class).setup().get();
        GridView grid = calendar.findViewById(R.id.gridview_calendar);
        // The expected header is built from today's date in the default locale, so the test holds
        // whatever the current month is: the long month name, two spaces, then the year.
        Calendar month = Calendar.getInstance();
        assertEquals(month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "  " + month.get(Calendar.YEAR),
                text(calendar, R.id.textView_month_name));
        // Day 5 of this month has events and day 6 has none. A day without events keeps
        // mCalendarEvents null rather than holding an empty list.
        assertNotNull(((SFDayModel) grid.getAdapter().getItem(cellOf(grid, 5))).mCalendarEvents);
        assertNull(((SFDayModel) grid.getAdapter().getItem(cellOf(grid, 6))).mCalendarEvents);
        // The previous arrow is hidden on the first month shown, so the calendar cannot go back
        // before the current month.
        assertEquals(View.GONE, calendar.findViewById(R.id.imageView_prevMonth).getVisibility());

        calendar.findViewById(R.id.imageView_nextMonth).performClick();
        // The local Calendar is advanced in step with the screen, so the expected header follows
        // it, including the change of year after December.
        month.add(Calendar.MONTH, 1);
        assertEquals(month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "  " + month.get(Calendar.YEAR),
                text(calendar, R.id.textView_month_name));
        // After one step forward the next arrow is gone, so with this sample data only the current
        // month and the next one can be reached.
        assertEquals(View.GONE, calendar.findViewById(R.id.imageView_nextMonth).getVisibility());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.imageView_prevMonth).getVisibility());

        // Clicking the view of day 3 in the next month opens that day's list of events, which
        // holds two entries.
        grid.getAdapter().getView(cellOf(grid, 3), null, grid).performClick();
        ListView events = calendar.findViewById(R.id.event_list);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_events).getVisibility());
        assertEquals(2, events.getAdapter().getCount());
        // Tapping the first event fills the details pane with its title, date and description.
        events.getAdapter().getView(0, null, events).performClick();
        assertEquals("Family Picnic", text(calendar, R.id.textView_title_details));
        // The date text has the day, a comma and the year, then a newline and the time range, with
        // a trailing space after the end time.
        assertTrue(text(calendar, R.id.textView_date_details).contains("3, " + month.get(Calendar.YEAR)
                + "\nFrom 12:00 PM  until 3:00 PM "));
        assertEquals("Bring a dish to share.", text(calendar, R.id.textView_description_details));
        // Tapping the location starts a view intent whose query carries the location with its
        // space percent-encoded as %20.
        calendar.findViewById(R.id.textView_location_details).performClick();
        assertEquals("http://maps.google.com/maps?q=Springfield%20Park",
                shadowOf(calendar).getNextStartedActivity().getDataString());

        // Each back press closes one layer: first the details, then the day's events, and finally
        // the activity itself.
        calendar.onBackPressed();
        assertEquals(View.GONE, calendar.findViewById(R.id.event_details).getVisibility());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_events).getVisibility());
        calendar.onBackPressed();
        assertEquals(View.GONE, calendar.findViewById(R.id.calendar_events).getVisibility());
        calendar.onBackPressed();
        assertTrue(calendar.isFinishing());
    }
}
