/*
 * Tests CalendarFetcher.fetch against a loopback HTTP server serving iCalendar text built around
 * today, so the expected results hold on whatever day the tests run. Each fetch call starts a
 * fresh server and @After stops it. The cases cover the seven-day window, sorting and labels,
 * recurrence limits, exclusions and overrides, and telling a failure apart from an empty feed.
 */
package net.evdetor.ink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;

public class CalendarFetcherTest {
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Serves one answer on a loopback port; the feed is at url(server). */
    static HttpServer serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same status and body; sendResponseHeaders takes the UTF-8 byte
        // length, which exceeds the character count for Chinese text.
        s.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        s.start();
        return s;
    }

    static String url(HttpServer s) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/calendar.ics";
    }

    /** An address on a loopback port that nothing listens on. */
    static String refusedUrl() throws Exception {
        // The socket is bound only to learn a free port number and is closed when the try block
        // ends, so a connection there is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + free.getLocalPort() + "/calendar.ics";
        }
    }

    private List<CalendarFetcher.Event> fetch(int status, String body) throws Exception {
        stop();
        server = serve(status, body);
        return CalendarFetcher.fetch(url(server));
    }

    /** Local midnight today plus days, at the given hour. */
    static Calendar day(int days, int hour) {
        // Uses the default time zone and sets the hour before adding days; day(1, 10) is tomorrow
        // at 10:00:00.000 local time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c;
    }

    /**
     * No trailing Z, so these are floating local times that line up with day.
     */
    static String at(int days, int hour) {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(day(days, hour).getTime());
    }

    static String date(int days) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day(days, 0).getTime());
    }

    static String event(String... lines) {
        return "BEGIN:VEVENT\r\n" + String.join("\r\n", lines) + "\r\nEND:VEVENT\r\n";
    }

    static String calendar(String... events) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + String.join("", events) + "END:VCALENDAR\r\n";
    }

    private static String label(int days, int hour) {
        return new SimpleDateFormat("M/d HH:mm", Locale.CHINA).format(day(days, hour).getTime());
    }

    private static List<String> summaries(List<CalendarFetcher.Event> events) {
        List<String> out = new ArrayList<>();
        for (CalendarFetcher.Event e : events) out.add(e.summary);
        return out;
    }

    private static List<Long> starts(List<CalendarFetcher.Event> events, String summary) {
        List<Long> out = new ArrayList<>();
        for (CalendarFetcher.Event e : events) if (e.summary.equals(summary)) out.add(e.start);
        return out;
    }

    @Test
    public void fetchesTheNextSevenDaysSortedWithLabels() throws Exception {
        // Far is 10 days out and is dropped; Standup repeats weekly from 14 days ago, landing on
        // today at 08:00 and again on day 7, which is left out; Dentist reaches the feed as
        // Dentist\, Dr. Li and must come back unescaped.
        List<CalendarFetcher.Event> events = fetch(200, calendar(
                event("UID:far", "DTSTART:" + at(10, 9), "SUMMARY:Far away"),
                event("UID:holiday", "DTSTART;VALUE=DATE:" + date(2), "SUMMARY:Holiday"),
                event("UID:dentist", "DTSTART:" + at(1, 10), "DTEND:" + at(1, 11), "SUMMARY:Dentist\\, Dr. Li"),
                event("UID:standup", "DTSTART:" + at(-14, 8), "RRULE:FREQ=WEEKLY", "SUMMARY:Standup")));

        // Standup today at 08:00 is kept at any hour the test runs, so the window starts no later
        // than today 08:00; the feed lists it last, so the result is sorted by start.
        assertEquals(List.of("Standup", "Dentist, Dr. Li", "Holiday"), summaries(events));
        assertEquals(label(0, 8), events.get(0).label);
        assertEquals(label(1, 10), events.get(1).label);
        // All-day events get a date-only label instead of the M/d HH:mm of timed ones.
        assertEquals(new SimpleDateFormat("M月d日", Locale.CHINA).format(day(2, 0).getTime()),
                events.get(2).label);
        assertTrue(events.get(2).allDay);
    }

    @Test
    public void recurrenceRulesLimitExcludeAndOverrideInstances() throws Exception {
        Calendar t = day(3, 18);
        // Counts t's weekday from the month's end: in a 30-day month with t on the 17th, (30 - 17)
        // / 7 + 1 = 2, so BYDAY=-2 means second to last.
        int weeksFromEnd = (t.getActualMaximum(Calendar.DAY_OF_MONTH) - t.get(Calendar.DAY_OF_MONTH)) / 7 + 1;
        String weekday = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[t.get(Calendar.DAY_OF_WEEK) - 1];

        // Count starts yesterday, so only the 2nd and 3rd of its three instances fall in the
        // window; Until and UntilDay end on a bare date yet keep day 2; Ex loses day 3 of days 0
        // to 6; Series loses day 1 to the moved copy and day 2 to the cancelled one, leaving 5.
        List<CalendarFetcher.Event> events = fetch(200, calendar(
                event("UID:count", "DTSTART:" + at(-1, 9), "RRULE:FREQ=DAILY;COUNT=3", "SUMMARY:Count"),
                event("UID:until", "DTSTART:" + at(0, 9), "RRULE:FREQ=DAILY;UNTIL=" + date(2), "SUMMARY:Until"),
                event("UID:untilDay", "DTSTART;VALUE=DATE:" + date(0), "RRULE:FREQ=DAILY;UNTIL=" + date(2), "SUMMARY:UntilDay"),
                event("UID:ex", "DTSTART:" + at(0, 12), "RRULE:FREQ=DAILY", "EXDATE:" + at(3, 12), "SUMMARY:Ex"),
                event("UID:s", "DTSTART:" + at(0, 7), "RRULE:FREQ=DAILY", "SUMMARY:Series"),
                event("UID:s", "RECURRENCE-ID:" + at(1, 7), "DTSTART:" + at(1, 15), "SUMMARY:Moved"),
                event("UID:s", "RECURRENCE-ID:" + at(2, 7), "DTSTART:" + at(2, 7), "STATUS:CANCELLED", "SUMMARY:Series"),
                event("UID:m", "DTSTART:" + at(-90, 18), "RRULE:FREQ=MONTHLY;BYDAY=-" + weeksFromEnd + weekday,
                        "SUMMARY:Monthly")));

        assertEquals(List.of(day(0, 9).getTimeInMillis(), day(1, 9).getTimeInMillis()), starts(events, "Count"));
        assertEquals(3, starts(events, "Until").size());
        assertEquals(day(2, 9).getTimeInMillis(), (long) starts(events, "Until").get(2));
        assertEquals(3, starts(events, "UntilDay").size());
        List<Long> ex = starts(events, "Ex");
        assertEquals(6, ex.size());
        assertFalse(ex.contains(day(3, 12).getTimeInMillis()));
        List<Long> series = starts(events, "Series");
        assertEquals(5, series.size());
        assertFalse(series.contains(day(1, 7).getTimeInMillis()));
        assertFalse(series.contains(day(2, 7).getTimeInMillis()));
        assertEquals(List.of(day(1, 15).getTimeInMillis()), starts(events, "Moved"));
        // Monthly began 90 days back, and within the window only t matches its rule.
        assertEquals(List.of(t.getTimeInMillis()), starts(events, "Monthly"));
    }

    @Test
    public void failuresGiveNullAndEmptyFeedsGiveEmptyLists() throws Exception {
        // A 500 gives null even with a valid body, and so does a refused connection; an empty
        // address and an empty feed both give an empty list.
        assertNull(fetch(500, calendar(event("DTSTART:" + at(0, 9), "SUMMARY:x"))));
        assertNull(CalendarFetcher.fetch(refusedUrl()));
        assertTrue(CalendarFetcher.fetch("").isEmpty());
        assertTrue(fetch(200, calendar()).isEmpty());
    }
}
