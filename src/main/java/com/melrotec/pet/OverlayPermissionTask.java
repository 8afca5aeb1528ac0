/*
 * Sends the user to a settings screen where the overlay permission can be granted, trying three
 * intents in order and stopping at the first one that starts without throwing. If the permission
 * is already held, it shows a short toast and returns. Each fallback runs only when the previous
 * startActivity threw. A final toast asks for manual steps if all three fail.
 */
package com.melrotec.pet;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Open the system overlay-permission page, with two fallbacks.
 * Captures the Host.
 */
public final class OverlayPermissionTask implements Runnable {
    public final MainActivity.Host host;
    public OverlayPermissionTask(MainActivity.Host h) { host = h; }
    @Override public void run() {
        MainActivity.Host h = host;
        // Checked first so that a user who already granted the permission is not sent to settings
        // again.
        if (Settings.canDrawOverlays(h.activity)) {
            Toast.makeText(h.activity, "悬浮窗权限已经有啦", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(h.activity, "正在打开系统设置，请找到本应用并允许", Toast.LENGTH_LONG).show();
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:" + h.activity.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            h.activity.startActivity(i);
        } catch (Exception e1) {
            try {
                // The second attempt drops the package URI, so it opens the general overlay list,
                // where the user must find the app.
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                h.activity.startActivity(i);
            } catch (Exception e2) {
                try {
                    // Final fallback: the app details page.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:" + h.activity.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    h.activity.startActivity(i);
                    Toast.makeText(h.activity, "请在「其他权限」里允许显示在其他应用上层", Toast.LENGTH_LONG).show();
                } catch (Exception e3) {
                    Toast.makeText(h.activity, "打不开设置，请手动到 设置→应用→权限 里打开悬浮窗", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
