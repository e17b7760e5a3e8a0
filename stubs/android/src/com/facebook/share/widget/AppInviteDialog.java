// Stand-in for the Facebook SDK's AppInviteDialog: it cannot be shown (no Facebook here), and show sends nothing but a log line.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Log.i("AppInviteDialog", "not shown, nothing sent");
    }
}
