// Stand-in for the R8 outline class android.support.v4.app.NotificationChannelPrep: a remnant before channel creation.
package android.support.v4.app;

public final class NotificationChannelPrep {
    /** It has no visible effect. */
    public static void prepare() {
    }
}
