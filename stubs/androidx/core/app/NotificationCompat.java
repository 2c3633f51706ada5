// Stand-in for androidx.core.app.NotificationCompat (AndroidX core library): only the Builder
// members the SDK calls, building a real android.app.Notification on the platform's builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

/**
 * Notification helpers.
 */
public class NotificationCompat {

    /**
     * Builds a notification for the given channel.
     */
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId) {
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
