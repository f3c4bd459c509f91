// Stand-in for the support library's android.support.v4.app.NotificationCompat: delegates to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setTicker(CharSequence text) { builder.setTicker(text); return this; }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        public Builder setContentInfo(CharSequence info) { builder.setContentInfo(info); return this; }

        public Builder setWhen(long when) { builder.setWhen(when); return this; }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Builder setProgress(int max, int progress, boolean indeterminate) { builder.setProgress(max, progress, indeterminate); return this; }

        public Builder setStyle(Notification.Style style) { builder.setStyle(style); return this; }

        public Builder setCustomContentView(RemoteViews view) { builder.setCustomContentView(view); return this; }

        public Builder setCustomBigContentView(RemoteViews view) { builder.setCustomBigContentView(view); return this; }

        public Notification build() { return builder.build(); }
    }

    public static class DecoratedCustomViewStyle extends Notification.DecoratedCustomViewStyle {
    }
}
