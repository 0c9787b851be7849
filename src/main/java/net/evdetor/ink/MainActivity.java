/*
 * The app's one screen: the battery icon, the next 7 days of the saved calendar, the calendar
 * address with a save button, and the start-on-boot switch. The calendar is fetched off the main
 * thread when the screen comes up and when a new address is saved, then shown on the main thread.
 */
package net.evdetor.ink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

// 主界面：电池、7 天日程、日历地址、开机自启
public class MainActivity extends Activity {
    /**
     * Private prefs file "state" holds the calendar address under "ics_url" and the start-on-boot
     * choice under "autostart"; BootReceiverTest writes the same file and key.
     */
    private SharedPreferences prefs;
    private BatteryView battery;
    private TextView events;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing level or a zero scale gives -1 rather than dividing by zero; otherwise
            // integer division truncates, so level 150 of scale 200 gives 75 and 2 of 3 gives 66.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int percent = level >= 0 && scale > 0 ? level * 100 / scale : -1;
            // FULL counts as charging too, so a full battery still on the charger is reported as
            // charging.
            battery.setState(percent, status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("state", MODE_PRIVATE);
        battery = findViewById(R.id.battery);
        events = findViewById(R.id.events);

        final EditText address = findViewById(R.id.address);
        address.setText(prefs.getString("ics_url", ""));
        findViewById(R.id.save).setOnClickListener(v -> {
            prefs.edit().putString("ics_url", address.getText().toString().trim()).apply();
            refresh();
        });

        Switch autostart = findViewById(R.id.autostart);
        // Defaults to on, so boot starts the app until the switch is turned off.
        autostart.setChecked(prefs.getBoolean("autostart", true));
        autostart.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean("autostart", on).apply());

        // Registered only after battery is assigned, because onReceive draws through it.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    /**
     * Reads the address once and shows loading at once, then fetches on a new thread because
     * Android forbids network calls on the main thread; the result returns through runOnUiThread.
     * Each call starts its own thread, so fetches can overlap.
     */
    private void refresh() {
        final String url = prefs.getString("ics_url", "");
        events.setText(R.string.loading);
        new Thread(() -> {
            final List<CalendarFetcher.Event> list = CalendarFetcher.fetch(url);
            runOnUiThread(() -> show(url, list));
        }).start();
    }

    private void show(String url, List<CalendarFetcher.Event> list) {
        // Drops a result for an address that is no longer saved: if A is saved and then B, A's
        // late result is ignored and only B's is shown.
        if (!url.equals(prefs.getString("ics_url", ""))) return; // 已被更新的地址取代
        // null means the fetch failed; an empty list means no address is set, or else no events
        // fall in the window.
        if (list == null) { events.setText(R.string.failed); return; }
        if (list.isEmpty()) {
            events.setText(url.isEmpty() ? R.string.no_address : R.string.no_events);
            return;
        }
        // One line per event, the label, two spaces and the summary, with newlines only between
        // lines.
        StringBuilder text = new StringBuilder();
        for (CalendarFetcher.Event e : list) {
            if (text.length() > 0) text.append('\n');
            text.append(e.label).append("  ").append(e.summary);
        }
        events.setText(text);
    }
}
