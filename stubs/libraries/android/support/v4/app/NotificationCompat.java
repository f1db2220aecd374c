/*
 * Passes each call straight to the platform Notification.Builder; unlike the support library,
 * whose setStyle accepts any NotificationCompat.Style, this setStyle takes only BigTextStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's NotificationCompat: hands on to the platform
 * Notification.Builder and Notification.BigTextStyle.
 */
public final class NotificationCompat {
    private NotificationCompat() { }

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            mBuilder.setStyle(style.mStyle);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static class BigTextStyle {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle() { }

        public BigTextStyle bigText(CharSequence text) {
            mStyle.bigText(text);
            return this;
        }
    }
}
