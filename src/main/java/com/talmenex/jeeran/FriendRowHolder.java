/*
 * Caches one followers row's name and avatar views, plus the activity that built the row, so a
 * recycled row can be filled again.
 */
package com.talmenex.jeeran;

import android.widget.ImageView;
import android.widget.TextView;

class FriendRowHolder {
    final JActivity activity;
    TextView name;
    ImageView avatar;

    FriendRowHolder(JActivity activity) {
        this.activity = activity;
    }
}
