// Stand-in for Google Play services' App Invites: IntentBuilder makes the invitation intent (action ACTION_APP_INVITE, the title, message, image and call-to-action text as extras).
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private static final String PREFIX = "com.google.android.gms.appinvite.";

        private final Intent intent = new Intent(PREFIX + "ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) {
            intent.putExtra(PREFIX + "TITLE", title);
        }

        /**
         * This stub checks no lengths, but the real builder throws IllegalArgumentException for a
         * message over its limit.
         */
        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(PREFIX + "MESSAGE", message);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            intent.putExtra(PREFIX + "CUSTOM_IMAGE", imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            intent.putExtra(PREFIX + "CALL_TO_ACTION_TEXT", callToActionText);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
