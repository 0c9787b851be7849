/*
 * Downloads an iCalendar feed through Config.fetch and turns its VEVENT blocks into a sorted list
 * of event instances whose spans touch the WINDOW_DAYS days that start at local midnight today. A
 * first pass unfolds continuation lines, splits the text on BEGIN:VEVENT, parses each block into a
 * Raw record, and collects recurrence overrides keyed by uid and instance time. A second pass
 * expands recurring masters through expand, with Gen enforcing UNTIL, COUNT and the window end,
 * and drops excluded or overridden instances. The results are then sorted by start and given
 * display labels. Blocks that fail to parse are skipped silently.
 */
package net.evdetor.ink;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

// 日历取数：下载 ICS，展开重复事件，返回从今天零点起 WINDOW_DAYS 天内的事件。
public class CalendarFetcher {
    /**
     * The window is added with Calendar in whole days, so a daylight-saving shift still ends it at
     * local midnight.
     */
    public static final int WINDOW_DAYS = 7;
    /**
     * A fixed 24-hour span, used for the default all-day length and for widening a date-only
     * UNTIL.
     */
    private static final long DAY = 86400000L;

    public static class Event {
        public String summary;   // 标题
        public String label;     // 展示用时间：全天="6月18日"；限时="6/18 19:00"
        public long start;       // 毫秒时间戳（用于列表排序）
        public long end;
        public boolean allDay;
    }

    /**
     * Collects the occurrence start times for one expansion. add returns false once generation
     * should stop, and every caller stops at the first false. until and count stay null when the
     * rule lacks them, and n counts the occurrences accepted so far.
     */
    private static class Gen {
        long winEnd;
        List<Long> out = new ArrayList<Long>();
        int n;
        Integer count;
        Long until;
        boolean add(long ms) {
            // The UNTIL and window checks come before n is incremented, so only times passing them
            // count toward COUNT. With COUNT=3, the first three qualifying calls are accepted and
            // the fourth returns false.
            if (until != null && ms > until) return false;
            if (ms >= winEnd) return false;
            n++;
            if (count != null && n > count) return false;
            out.add(ms);
            return true;
        }
    }

    // 返回窗口内事件（按时间升序）；未配置地址返回空列表，请求失败返回 null
    public static List<Event> fetch(String icsUrl) {
        // An unset URL yields an empty list rather than null, so callers can tell "not configured"
        // apart from a failed request.
        List<Event> result = new ArrayList<Event>();
        if (icsUrl == null || icsUrl.isEmpty()) return result;

        String[] resp = Config.fetch(icsUrl);
        // Any status text other than "200" in resp[0] makes the whole fetch return null.
        if (!"200".equals(resp[0])) return null;
        String ics = resp[1];
        // A body with no VEVENT at all is treated as an empty calendar, not as an error.
        if (ics == null || !ics.contains("VEVENT")) return result;

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // winStart is today's local midnight and winEnd is midnight WINDOW_DAYS later, so with 7
        // the window covers today plus six more days.
        long winStart = now.getTimeInMillis();
        now.add(Calendar.DAY_OF_YEAR, WINDOW_DAYS);
        long winEnd = now.getTimeInMillis();

        // 解折行（RFC5545：换行+空格/Tab 为续行）
        String unfolded = ics.replace("\r\n ", "").replace("\r\n\t", "")
                             .replace("\n ", "").replace("\n\t", "");

        // Every parse call shares these formatters, and parseIcsDateTime sets their time zone
        // before each use. They are local to this call, so no other thread touches them.
        final SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        final SimpleDateFormat dFall = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // —— 第一遍：收集 VEVENT +被改期的实例（用于从出现集合中移除）
        List<Raw> raws = new ArrayList<Raw>();
        // Keys are uid + "@" + the instance start in epoch milliseconds, built the same way as the
        // keys checked in the second pass.
        Set<String> overridden = new HashSet<String>();
        // Text before the first BEGIN:VEVENT, such as the calendar header and time zone blocks,
        // lands in parts[0] and is skipped by starting at 1.
        String[] parts = unfolded.split("BEGIN:VEVENT");
        for (int i = 1; i < parts.length; i++) {
            try {
                String seg = parts[i];
                int endIdx = seg.indexOf("END:VEVENT");
                // Cutting at END:VEVENT keeps whatever follows the block out of its property
                // search.
                if (endIdx >= 0) seg = seg.substring(0, endIdx);
                Raw r = parse(seg, dtf, dFall);
                if (r == null) continue;
                // An override is recorded even when it is cancelled. A cancelled single instance
                // therefore still removes that occurrence from its series without adding itself.
                if (r.recurrenceId != null) overridden.add(r.uid + "@" + r.recurrenceId);
                if (!r.cancelled) raws.add(r);
            } catch (Exception ignore) {}
        }

        // —— 第二遍：规范化为实例 Event
        for (Raw r : raws) {
            // A DTEND earlier than DTSTART is clamped to a zero duration.
            long dur = Math.max(r.end - r.start, 0);
            // Only recurring masters are expanded. A one-off event or an override instance
            // contributes just its own start.
            List<Long> starts = (r.rrule != null && r.recurrenceId == null)
                    ? expand(r, winEnd, dtf, dFall)
                    : Collections.singletonList(r.start);

            for (long s : starts) {
                if (r.rrule != null && r.recurrenceId == null) {
                    // Exclusions and overrides match on exact millisecond values, so they apply
                    // only when their parsed time equals the generated start.
                    if (r.exdates.contains(s)) continue;
                    if (overridden.contains(r.uid + "@" + s)) continue;
                }
                long e = s + dur;
                // An instance is kept if it ends after winStart. A zero-length instance at or
                // after winStart is also kept, for example a point event at exactly today's
                // midnight, which e <= winStart alone would drop. An event from 22:00 yesterday to
                // 01:00 today is kept, while one ending exactly at midnight is not.
                if (e <= winStart && !(e == s && s >= winStart)) continue;
                // This check matters mainly for non-recurring events, which never passed through
                // Gen's window test.
                if (s >= winEnd) continue;
                Event ev = new Event();
                ev.summary = r.summary;
                ev.start = s;
                ev.end = s + dur;
                ev.allDay = r.allDay;
                result.add(ev);
            }
        }

        // Expansion appends event by event in file order, so sorting is needed only after all
        // series are merged.
        Collections.sort(result, new Comparator<Event>() {
            public int compare(Event x, Event y) { return Long.compare(x.start, y.start); }
        });

        for (Event ev : result) {
            // Each label is formatted in the device's default time zone, not the event's own zone.
            ev.label = new SimpleDateFormat(ev.allDay ? "M月d日" : "M/d HH:mm", Locale.CHINA)
                    .format(new Date(ev.start));
        }
        return result;
    }

    // 解析一段 VEVENT 属性；返回 null 表示缺少必需字段
    private static Raw parse(String seg, SimpleDateFormat dtf, SimpleDateFormat dFall) throws Exception {
        // DTSTART is the only required property. A block without it returns null and is skipped by
        // the caller.
        String dtstartLine = findLine(seg, "DTSTART");
        if (dtstartLine == null) return null;

        Raw r = new Raw();
        // propertyValue turns a missing line into "", so uid and summary are never null. Events
        // without a UID all share the same empty key prefix for overrides.
        r.uid = propertyValue(findLine(seg, "UID"));
        r.summary = cleanup(propertyValue(findLine(seg, "SUMMARY")));
        String status = findLine(seg, "STATUS");
        // Any STATUS value containing CANCELLED marks the block as cancelled.
        r.cancelled = status != null && status.toUpperCase(Locale.US).contains("CANCELLED");

        String dtstartVal = propertyValue(dtstartLine);
        String startTzid = extractTzid(dtstartLine);
        // A value with no 'T', of the form yyyyMMdd, is date-only and makes the event all-day.
        r.allDay = dtstartVal.indexOf('T') < 0;
        // 事件自身时区：带 Z→UTC，带 TZID→该时区，均无→本地
        r.tz = dtstartVal.endsWith("Z") ? TimeZone.getTimeZone("UTC")
                : (startTzid != null ? TimeZone.getTimeZone(startTzid) : TimeZone.getDefault());
        // If DTSTART cannot be parsed, the exception propagates to the caller's catch and the
        // block is discarded.
        r.start = parseIcsDateTime(dtstartVal, startTzid, dtf, dFall);

        String dtendLine = findLine(seg, "DTEND");
        if (dtendLine != null) {
            String endTzid = extractTzid(dtendLine);
            try {
                // A DTEND without its own TZID inherits the start's TZID.
                r.end = parseIcsDateTime(propertyValue(dtendLine), endTzid != null ? endTzid : startTzid, dtf, dFall);
            } catch (Exception e) {
                // An unparseable DTEND falls back to a one-hour duration.
                r.end = r.start + 3600000L;
            }
        } else {
            // With no DTEND, an all-day event lasts one day and a timed event lasts one hour.
            r.end = r.start + (r.allDay ? DAY : 3600000L);
        }

        String rr = findLine(seg, "RRULE");
        // Only the text after the colon is kept, for example "FREQ=WEEKLY;BYDAY=MO,WE".
        r.rrule = rr != null ? propertyValue(rr) : null;

        // EXDATE may appear on several lines, each listing comma-separated values. A bad value is
        // skipped on its own without losing the rest.
        for (String exLine : findAll(seg, "EXDATE")) {
            String tz = extractTzid(exLine);
            for (String v : propertyValue(exLine).split(",")) {
                try { r.exdates.add(parseIcsDateTime(v.trim(), tz != null ? tz : startTzid, dtf, dFall)); }
                catch (Exception ignore) {}
            }
        }

        String rid = findLine(seg, "RECURRENCE-ID");
        if (rid != null) {
            try {
                String tz = extractTzid(rid);
                // An unparseable RECURRENCE-ID leaves recurrenceId null, so the block is then
                // handled as a normal or master event.
                r.recurrenceId = parseIcsDateTime(propertyValue(rid), tz != null ? tz : startTzid, dtf, dFall);
            } catch (Exception ignore) {}
        }
        return r;
    }

    // 展开重复事件：返回 winEnd 之前（且不早于事件起始）的出现起始时间
    private static List<Long> expand(Raw r, long winEnd, SimpleDateFormat dtf, SimpleDateFormat dFall) {
        // Keys are upper-cased and values kept as they are. Pairs with no '=', or with '=' first,
        // are ignored.
        Map<String, String> rule = new HashMap<String, String>();
        for (String pair : r.rrule.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) rule.put(pair.substring(0, eq).toUpperCase(Locale.US), pair.substring(eq + 1));
        }
        String freq = rule.get("FREQ");
        if (freq == null) return Collections.singletonList(r.start);

        int interval = 1;
        // An INTERVAL below 1 is raised to 1, and an unparseable one leaves the default of 1.
        try { if (rule.containsKey("INTERVAL")) interval = Math.max(1, Integer.parseInt(rule.get("INTERVAL"))); }
        catch (Exception ignore) {}

        Gen g = new Gen();
        g.winEnd = winEnd;
        try { if (rule.containsKey("COUNT")) g.count = Integer.parseInt(rule.get("COUNT")); }
        catch (Exception ignore) {}
        try {
            if (rule.containsKey("UNTIL")) {
                String uv = rule.get("UNTIL");
                long ut = parseIcsDateTime(uv, null, dtf, dFall);
                // A date-only UNTIL is pushed to just before the following midnight, so
                // occurrences on the UNTIL day itself pass the ms > until test and one at that
                // midnight does not. UNTIL is parsed without a TZID, so a value without Z uses the
                // device's default zone.
                g.until = uv.indexOf('T') < 0 ? ut + DAY - 1 : ut;
            }
        } catch (Exception ignore) {}

        // Arithmetic runs in the event's own zone, so adding days keeps the wall-clock time: a
        // 09:00 daily event stays at 09:00 across a daylight-saving change.
        Calendar base = Calendar.getInstance(r.tz);
        base.setFirstDayOfWeek(Calendar.MONDAY);
        base.setTimeInMillis(r.start);

        List<int[]> byDay = parseByDay(rule.get("BYDAY"));

        switch (freq.toUpperCase(Locale.US)) {
            case "DAILY": {
                // The step cap bounds the loop. It normally ends when g.add refuses a time at or
                // past winEnd or one beyond UNTIL or COUNT.
                for (int k = 0; k < 20000; k++) {
                    Calendar c = (Calendar) base.clone();
                    c.add(Calendar.DAY_OF_YEAR, k * interval);
                    if (!g.add(c.getTimeInMillis())) break;
                }
                break;
            }
            case "WEEKLY": {
                Set<Integer> days = new HashSet<Integer>();
                for (int[] bd : byDay) days.add(bd[1]);
                // With no BYDAY, the weekday of DTSTART is used.
                if (days.isEmpty()) days.add(base.get(Calendar.DAY_OF_WEEK));
                Calendar monday = (Calendar) base.clone();
                // (DAY_OF_WEEK + 5) % 7 gives the number of days since Monday: SUNDAY (1) gives 6,
                // MONDAY (2) gives 0 and WEDNESDAY (4) gives 2. The result is the Monday of
                // DTSTART's week at DTSTART's time of day.
                monday.add(Calendar.DAY_OF_YEAR, -((base.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                for (int k = 0; k < 5000; k++) {
                    Calendar w = (Calendar) monday.clone();
                    w.add(Calendar.DAY_OF_YEAR, k * interval * 7);
                    if (w.getTimeInMillis() >= winEnd) break;
                    for (int off = 0; off < 7; off++) {
                        Calendar d = (Calendar) w.clone();
                        d.add(Calendar.DAY_OF_YEAR, off);
                        if (days.contains(d.get(Calendar.DAY_OF_WEEK))) {
                            long ms = d.getTimeInMillis();
                            // Matching days before DTSTART in the first week are skipped and do
                            // not count toward COUNT.
                            if (ms >= r.start && !g.add(ms)) return g.out; // 复用 until/count 终止语义
                        }
                    }
                }
                break;
            }
            case "MONTHLY": {
                Integer byMonthDay = null;
                // Only the first listed BYMONTHDAY value is used.
                try { if (rule.containsKey("BYMONTHDAY")) byMonthDay = Integer.parseInt(rule.get("BYMONTHDAY").split(",")[0]); }
                catch (Exception ignore) {}
                for (int k = 0; k < 1200; k++) {
                    Calendar m = (Calendar) base.clone();
                    // Moving to day 1 before adding months prevents a start on the 31st from
                    // spilling into the next month. The real day is set again for each candidate.
                    m.set(Calendar.DAY_OF_MONTH, 1);
                    m.add(Calendar.MONTH, k * interval);
                    if (m.getTimeInMillis() >= winEnd) break;
                    int max = m.getActualMaximum(Calendar.DAY_OF_MONTH);
                    List<Integer> cand = new ArrayList<Integer>();
                    if (!byDay.isEmpty()) {
                        for (int[] bd : byDay) {
                            if (bd[0] == 0) { // 第 0 序数 = 每个该星期
                                int dom = nthWeekday(m, 1, bd[1]);
                                // Ordinal 0 means every such weekday. If the first Tuesday is the
                                // 3rd, a 31-day month yields 3, 10, 17, 24 and 31.
                                while (dom > 0 && dom <= max) { cand.add(dom); dom += 7; }
                            } else {
                                int dom = nthWeekday(m, bd[0], bd[1]);
                                if (dom > 0) cand.add(dom);
                            }
                        }
                        // The candidates are sorted so that add sees them in time order, and UNTIL
                        // or COUNT then stop at the right occurrence.
                        Collections.sort(cand);
                    } else {
                        int dom = byMonthDay != null ? byMonthDay : base.get(Calendar.DAY_OF_MONTH);
                        // A day the month lacks, such as 31 in April, yields no occurrence that
                        // month. A zero or negative day never matches.
                        if (dom > 0 && dom <= max) cand.add(dom);
                    }
                    for (int dom : cand) {
                        Calendar c = (Calendar) m.clone();
                        c.set(Calendar.DAY_OF_MONTH, dom);
                        long ms = c.getTimeInMillis();
                        // Candidates before DTSTART are skipped without counting toward COUNT.
                        if (ms < r.start) continue;
                        if (!g.add(ms)) return g.out;
                    }
                }
                break;
            }
            case "YEARLY": {
                for (int k = 0; k < 200; k++) {
                    Calendar c = (Calendar) base.clone();
                    // Calendar.add clamps the day, so a start on 29 February falls on 28 February
                    // in common years.
                    c.add(Calendar.YEAR, k * interval);
                    if (!g.add(c.getTimeInMillis())) break;
                }
                break;
            }
            default:
                return Collections.singletonList(r.start);
        }
        return g.out;
    }

    // BYDAY 令牌 -> [序数(0=每个), Calendar.DAY_OF_WEEK]
    private static List<int[]> parseByDay(String v) {
        // For example, "2TU" becomes {2, TUESDAY}, "-1FR" becomes {-1, FRIDAY} and "MO" becomes
        // {0, MONDAY}. A token without a known two-letter weekday suffix is dropped, and an
        // unparseable prefix leaves the ordinal at 0.
        List<int[]> out = new ArrayList<int[]>();
        if (v == null) return out;
        for (String tok : v.split(",")) {
            tok = tok.trim().toUpperCase(Locale.US);
            if (tok.length() < 2) continue;
            String wd = tok.substring(tok.length() - 2);
            int dow;
            switch (wd) {
                case "MO": dow = Calendar.MONDAY; break;
                case "TU": dow = Calendar.TUESDAY; break;
                case "WE": dow = Calendar.WEDNESDAY; break;
                case "TH": dow = Calendar.THURSDAY; break;
                case "FR": dow = Calendar.FRIDAY; break;
                case "SA": dow = Calendar.SATURDAY; break;
                case "SU": dow = Calendar.SUNDAY; break;
                default: continue;
            }
            int ord = 0;
            try {
                String n = tok.substring(0, tok.length() - 2);
                if (!n.isEmpty()) ord = Integer.parseInt(n.startsWith("+") ? n.substring(1) : n);
            } catch (Exception ignore) {}
            out.add(new int[]{ord, dow});
        }
        return out;
    }

    // 返回 monthStart 月中第 n 个（负数=倒数）该星期的日期；不存在返回 -1
    private static int nthWeekday(Calendar monthStart, int n, int dow) {
        int max = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (n > 0) {
            Calendar first = (Calendar) monthStart.clone();
            first.set(Calendar.DAY_OF_MONTH, 1);
            int firstDow = first.get(Calendar.DAY_OF_WEEK);
            // For a month starting on a Wednesday (firstDow 4), the second Monday (dow 2, n 2)
            // gives (2-4+7)%7 = 5, so day = 1+5+7 = 13.
            int day = 1 + ((dow - firstDow + 7) % 7) + (n - 1) * 7;
            return day <= max ? day : -1;
        } else {
            Calendar last = (Calendar) monthStart.clone();
            last.set(Calendar.DAY_OF_MONTH, max);
            int lastDow = last.get(Calendar.DAY_OF_WEEK);
            int offset = (lastDow - dow + 7) % 7;
            // For a 30-day month ending on a Thursday (lastDow 5), the last Friday (n -1, dow 6)
            // gives offset 6, so day = 30-6+0 = 24. With n -2 the result is 17.
            int day = max - offset + (n + 1) * 7;
            return day >= 1 ? day : -1;
        }
    }

    // ICS 日期解析（tzid：无 Z 时优先用它，其次用默认时区）
    private static long parseIcsDateTime(String val, String tzid,
                                          SimpleDateFormat dtf, SimpleDateFormat dFall) throws Exception {
        // A trailing Z forces UTC and overrides any tzid. Per TimeZone.getTimeZone, an unknown
        // TZID name resolves to GMT.
        boolean utc = val.endsWith("Z");
        String clean = utc ? val.substring(0, val.length() - 1) : val;
        TimeZone tz = utc ? TimeZone.getTimeZone("UTC")
                : (tzid != null ? TimeZone.getTimeZone(tzid) : TimeZone.getDefault());
        // The full date-time pattern is tried first, then the date-only one, which yields midnight
        // in tz. If both fail, the second exception reaches the caller.
        try {
            dtf.setTimeZone(tz);
            return dtf.parse(clean).getTime();
        } catch (Exception e) {
            dFall.setTimeZone(tz);
            return dFall.parse(clean).getTime();
        }
    }

    // 从属性行（如 DTSTART;TZID=Asia/Shanghai:2026...）提取 TZID
    private static String extractTzid(String line) {
        if (line == null) return null;
        int colon = line.indexOf(':');
        // Parameters live only before the first colon, so nothing in the value part is searched.
        String params = colon < 0 ? line : line.substring(0, colon);
        for (String p : params.split(";")) {
            if (p.toUpperCase(Locale.US).startsWith("TZID=")) return p.substring(5);
        }
        return null;
    }

    /* ── 行解析工具（兼容属性带 ;TZID 参数）────────── */

    // 找出形如 "NAME" / "NAME;PARAM=..." 的第一行
    private static String findLine(String text, String name) {
        List<String> all = findAll(text, name);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<String> findAll(String text, String name) {
        List<String> out = new ArrayList<String>();
        // This runs on text that is already unfolded. Lines split on LF with an optional CR, and
        // each one is trimmed.
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            // The key is whatever precedes the first ':' or ';', upper-cased, so "dtstart:..." and
            // "DTSTART;TZID=..." both match DTSTART but DTSTARTX does not.
            String key = t.split("[:;]")[0].toUpperCase(Locale.US);
            if (key.equals(name)) out.add(t);
        }
        return out;
    }

    // "NAME;TZID=Asia/Shanghai:2026..." -> 取冒号后的值
    private static String propertyValue(String raw) {
        if (raw == null) return "";
        int idx = raw.indexOf(':');
        // Only the first colon splits, so "SUMMARY:Meet: room 2" keeps "Meet: room 2".
        return idx < 0 ? raw : raw.substring(idx + 1);
    }

    // ICS 文本还原（\, \; \n），其余反斜杠去掉
    private static String cleanup(String s) {
        if (s == null) return "";
        // The escape pairs are replaced before bare backslashes are removed, since removing them
        // first would destroy the escapes. An escaped newline becomes a space.
        return s.replace("\\,", ",").replace("\\;", ";")
                .replace("\\n", " ").replace("\\", "").trim();
    }

    // 第一遍收集的原始事件（recurring 原始行或一次性事件）
    private static class Raw {
        String uid = "";
        String summary = "";
        boolean cancelled;
        boolean allDay;
        /**
         * This is used only by expand, for calendar arithmetic in the event's own zone.
         */
        TimeZone tz;
        long start;
        long end;
        String rrule; // null = 一次性事件
        /**
         * Holds excluded instance starts as epoch milliseconds, compared exactly against the
         * generated starts.
         */
        Set<Long> exdates = new HashSet<Long>();
        Long recurrenceId; // 非 null = 被改期的单次实例
    }
}
