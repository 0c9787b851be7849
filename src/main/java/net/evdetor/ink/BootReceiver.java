/*
 * Starts MainActivity in a fresh task after the device boots or after this app's package is
 * replaced. The boot case obeys the "autostart" preference, which is true when unset, while the
 * update case ignores it. Any failure to launch is swallowed.
 */
package net.evdetor.ink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 开机自启：设备开机完成后自动拉起 MainActivity（由「开机自启」开关控制）
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
        boolean updated = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!boot && !updated) return;
        boolean enabled = context.getSharedPreferences("state", Context.MODE_PRIVATE)
                .getBoolean("autostart", true);
        if (boot && !enabled) return; // 覆盖升级（updated）不受开关影响
        Intent launch = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK drops
        // any task that already exists.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try { context.startActivity(launch); } catch (Exception ignore) {}
    }
}
