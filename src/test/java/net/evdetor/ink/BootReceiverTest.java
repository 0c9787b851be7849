/*
 * Checks through Robolectric that a boot broadcast starts MainActivity as the root of a new,
 * cleared task while "autostart" is unset, starts nothing once it is stored false, and that a
 * package replacement starts it even then.
 */
package net.evdetor.ink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper lets the receiver run; the result is the next started activity, or
     * null.
     */
    private Intent send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootObeysAutostartAndUpdateAlwaysStarts() {
        Intent started = send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());

        // commit writes synchronously, so the change is in place before the next broadcast.
        app.getSharedPreferences("state", 0).edit().putBoolean("autostart", false).commit();
        assertNull(send(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(),
                send(Intent.ACTION_MY_PACKAGE_REPLACED).getComponent().getClassName());
    }
}
