// Stand-in for the Facebook SDK's FacebookSdk: there is nothing to set up, as no Facebook server is reached.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
