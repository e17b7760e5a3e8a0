// Stand-in for Google App Invites: builds a plain ACTION_SEND intent with the message and link; it sends no invitation, so no invitation ids come back.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * The send text is the message alone, or the message, a space and the deep link when a link is
 * set; the tracking id and custom image are dropped.
 */
public class AppInviteInvitation {
    public static String[] getInvitationIds(int resultCode, Intent result) {
        return new String[0];
    }

    public static final class IntentBuilder {
        private final CharSequence title;
        private CharSequence message = "";
        private Uri deepLink;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public IntentBuilder setCustomImage(Uri image) {
            return this;
        }

        public Intent build() {
            return new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title.toString())
                    .putExtra(Intent.EXTRA_TEXT, deepLink == null ? message.toString() : message + " " + deepLink);
        }
    }
}
