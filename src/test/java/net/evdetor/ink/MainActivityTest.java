/*
 * Runs MainActivity under Robolectric with native graphics against a loopback calendar server. It
 * checks the event lines, the battery drawing before and after a broadcast, that the no-address,
 * no-events and failure messages differ, and that the switch writes its preference. Launch
 * supplies the save, wait, battery intent and drawing steps.
 */
package net.evdetor.ink;

import static net.evdetor.ink.CalendarFetcherTest.at;
import static net.evdetor.ink.CalendarFetcherTest.calendar;
import static net.evdetor.ink.CalendarFetcherTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Switch;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void showsSavedCalendarAndBattery() throws Exception {
        // Daily with COUNT=2 from today at 09:00 gives exactly two lines.
        server = CalendarFetcherTest.serve(200, calendar(
                event("UID:d", "DTSTART:" + at(0, 9), "RRULE:FREQ=DAILY;COUNT=2", "SUMMARY:晨会")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.saveAddress(activity, CalendarFetcherTest.url(server));
        String[] lines = Launch.awaitEvents(activity).split("\n");
        assertEquals(2, lines.length);
        // The label comes first, so each line ends with the summary.
        assertTrue(lines[0].endsWith("晨会"));

        BatteryView view = activity.findViewById(R.id.battery);
        int midY = view.getHeight() / 2;
        // A fifth of the way across the middle row is still empty before any battery broadcast
        // reaches the receiver.
        assertEquals(Color.TRANSPARENT, Launch.draw(view).getPixel(view.getWidth() / 5, midY));
        // 150 of 200 gives 75%, and FULL counts as charging.
        activity.sendBroadcast(Launch.battery(150, 200, BatteryManager.BATTERY_STATUS_FULL));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawn = Launch.draw(view);
        assertEquals(Color.BLACK, drawn.getPixel(view.getWidth() / 5, midY)); // 75% fill
        // Three quarters of the width stays empty even at 75%.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(view.getWidth() * 3 / 4, midY));
        // Counts light, mostly opaque pixels along the middle row; the fill is black, so any found
        // show that something light is drawn over it.
        int white = 0;
        for (int x = 0; x < view.getWidth(); x++) {
            int p = drawn.getPixel(x, midY);
            if (Color.alpha(p) > 128 && Color.red(p) > 128) white++;
        }
        assertTrue(white > 0); // the charging bolt
    }

    @Test
    public void tellsNoAddressNoEventsAndFailureApart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_address), Launch.awaitEvents(activity));
        // An event 30 days away lies outside the seven-day window, so the feed is not empty, yet
        // the screen shows no events.
        server = CalendarFetcherTest.serve(200, calendar(event("DTSTART:" + at(30, 9), "SUMMARY:later")));
        Launch.saveAddress(activity, CalendarFetcherTest.url(server));
        assertEquals(activity.getString(R.string.no_events), Launch.awaitEvents(activity));
        Launch.saveAddress(activity, CalendarFetcherTest.refusedUrl());
        assertEquals(activity.getString(R.string.failed), Launch.awaitEvents(activity));

        Switch autostart = activity.findViewById(R.id.autostart);
        // On by default, because nothing has been stored yet.
        assertTrue(autostart.isChecked());
        // The listener's apply updates the in-memory prefs at once, so the read below already sees
        // false.
        autostart.performClick();
        assertFalse(activity.getSharedPreferences("state", 0).getBoolean("autostart", true));
    }
}
