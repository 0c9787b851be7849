/*
 * The app's start under Robolectric, which stands in for the Android device: run with
 *   mvn -q test -Dtest=Launch -Durl=http://127.0.0.1:8000/calendar.ics -Dlevel=80 -Dcharging=true
 * It starts MainActivity, types the address into the field and saves it, sends one battery
 * broadcast, waits for the fetch, prints the screen and writes target/screen.png.
 */
package net.evdetor.ink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // setup() runs onCreate, so a first refresh with the stored address is already under way
        // before the new one is saved.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without -Durl an empty address is saved, and the screen shows the no-address text.
        saveAddress(activity, System.getProperty("url", ""));
        // Scale is fixed at 100, so -Dlevel is the percentage; Boolean.getBoolean is true only
        // when the property reads true, ignoring case.
        activity.sendBroadcast(battery(Integer.getInteger("level", 100), 100,
                Boolean.getBoolean("charging") ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
        String events = awaitEvents(activity);

        BatteryView view = activity.findViewById(R.id.battery);
        System.out.println("日历地址: " + ((EditText) activity.findViewById(R.id.address)).getText());
        // Reads BatteryView's private fields percent and charging by name, so renaming either
        // breaks this line.
        System.out.println("电池: " + field(view, "percent") + "%" + ((boolean) field(view, "charging") ? " 充电中" : ""));
        System.out.println(events);
        Switch autostart = activity.findViewById(R.id.autostart);
        System.out.println(autostart.getText() + ": " + (autostart.isChecked() ? "开" : "关"));
        // The path is relative to the working directory; under mvn the target directory already
        // exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: target/screen.png");
    }

    /**
     * The click runs the save listener, which stores the address and starts a refresh that shows
     * loading at once.
     */
    static void saveAddress(MainActivity activity, String url) {
        ((EditText) activity.findViewById(R.id.address)).setText(url);
        activity.findViewById(R.id.save).performClick();
    }

    static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /** Runs the main looper until the fetch has put its outcome on the screen. */
    static String awaitEvents(MainActivity activity) throws InterruptedException {
        TextView events = activity.findViewById(R.id.events);
        String loading = activity.getString(R.string.loading);
        // Polls up to 300 times with 50 ms sleeps, about 15 seconds; each idle runs posted results
        // such as show. Right after a save the screen reads loading, so any other text means the
        // newest fetch has finished.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!events.getText().toString().equals(loading)) return events.getText().toString();
            Thread.sleep(50);
        }
        throw new AssertionError("the calendar fetch did not finish");
    }

    /**
     * The view must already be laid out: Bitmap.createBitmap throws IllegalArgumentException for a
     * zero width or height.
     */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
