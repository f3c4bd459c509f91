/*
 * Looks up the launcher label and icon of one package on a background thread, then on the UI
 * thread fills either the block screen's or the warn screen's app list with one row per entry.
 * doInBackground fills the shared icons and labels lists in matching order, so index i of one
 * pairs with index i of the other, and onPostExecute reads them back. The row width comes from the
 * screen width in dp: at least 100 dp per item, or a fractional item count when the items cannot
 * all fit. Each row's name view gets a one-shot layout listener that limits it to two lines.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.jalnoren.familysmile.R;

final class AppListLoaderTask extends AsyncTask<String, Void, Void>
{
    /**
     * 0 selects AppWatchBlockActivity and any other value selects AppWatchWarnActivity. The
     * activity passed in must match, or the cast throws; doInBackground swallows that exception
     * but onPostExecute does not.
     */
    public final int mode;
    final Activity activity;

    /**
     * These stay null if doInBackground throws before a loader runs, for example with an empty
     * packages array. onPostExecute then skips drawing.
     */
    private ArrayList<Drawable> icons = null;
    private ArrayList<String> labels = null;

    public AppListLoaderTask(Activity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Both lists are replaced with empty ones before anything else, so a null PackageManager
     * leaves them empty rather than null, and onPostExecute draws nothing. One package can expose
     * several launcher activities, and each one becomes its own row.
     */
    private synchronized void loadAppEntries(Context context, String packageName)
    {
        icons = new ArrayList<Drawable>();
        labels = new ArrayList<String>();

        PackageManager pm = context.getPackageManager();

        if (pm == null) {
            return;
        }

        // Fetched before the launcher query but read only by the fallback below.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        Intent launchPattern = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launches = pm.queryIntentActivities(launchPattern, 0);

        for (ResolveInfo info : launches) {
            if (info.activityInfo.packageName.equals(packageName)) {
                labels.add(info.loadLabel(pm).toString());
                icons.add(info.activityInfo.loadIcon(pm));
            }
        }

        // Fallback for a package with no launcher activity, which is then shown through its
        // ApplicationInfo label and icon instead.
        if (labels.size() == 0) {
            for (ApplicationInfo info : apps) {
                if (info.packageName.equals(packageName)) {
                    labels.add(info.loadLabel(pm).toString());
                    icons.add(info.loadIcon(pm));
                }
            }
        }
    }

    /**
     * Same lookup as loadAppEntries, used for the warn screen; a change to one should be copied to
     * the other to keep both screens consistent.
     */
    private synchronized void loadAppEntriesForWarn(Context context, String packageName)
    {
        icons = new ArrayList<Drawable>();
        labels = new ArrayList<String>();

        PackageManager pm = context.getPackageManager();

        if (pm == null) {
            return;
        }

        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        Intent launchPattern = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launches = pm.queryIntentActivities(launchPattern, 0);

        for (ResolveInfo info : launches) {
            if (info.activityInfo.packageName.equals(packageName)) {
                labels.add(info.loadLabel(pm).toString());
                icons.add(info.activityInfo.loadIcon(pm));
            }
        }

        if (labels.size() == 0) {
            for (ApplicationInfo info : apps) {
                if (info.packageName.equals(packageName)) {
                    labels.add(info.loadLabel(pm).toString());
                    icons.add(info.loadIcon(pm));
                }
            }
        }
    }

    /**
     * Only packages[0] is used. Any exception, including a wrong activity type or an empty array,
     * is swallowed, and the lists keep their previous state.
     */
    @Override
    protected final Void doInBackground(String ... packages)
    {
        switch (mode) {
        case 0:
        {
            try {
                AppWatchBlockActivity blockActivity = (AppWatchBlockActivity) activity;
                String packageName = packages[0];
                Context applicationContext = blockActivity.getApplicationContext();

                loadAppEntries(applicationContext, packageName);
            } catch (Exception e) {
            }

            break;
        }
        default:
        {
            try {
                AppWatchWarnActivity warnActivity = (AppWatchWarnActivity) activity;
                String packageName = packages[0];
                Context applicationContext = warnActivity.getApplicationContext();

                loadAppEntriesForWarn(applicationContext, packageName);
            } catch (Exception e) {
            }
        }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        switch (mode) {
        case 0:
        {
            AppWatchBlockActivity blockActivity = (AppWatchBlockActivity) activity;

            if (icons != null) {
                if (labels != null) {
                    int i = 0;
                    int size = icons.size();

                    if (size > 0) {
                        BigDecimal optimal = null;
                        boolean isEqualWidth = false;
                        WindowManager wm = (WindowManager) blockActivity.
                                getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point displaySize = new Point();

                        display.getSize(displaySize);

                        int width = displaySize.x;
                        float density = blockActivity.
                                getResources().getDisplayMetrics().density;
                        int marginalWidth = 10;
                        // Converts screen pixels to dp with rounding, then reserves a 10 dp
                        // margin. For example, 1080 px at density 3.0 gives 360 dp, which leaves
                        // 350 dp.
                        int availWidth = (int) (width / density + 0.5f) - marginalWidth;

                        // Integer division. With 350 dp and 3 items this gives 116, which passes
                        // the 100 dp check, so the else branch fixes each item at exactly 100 dp
                        // and centres the list.
                        optimal = new BigDecimal(String.valueOf(availWidth / size));

                        // Each item should get at least 100 dp.
                        if (optimal.doubleValue() < 100.0) {
                            // Tries item counts of size-0.5, size-1.5 and so on until each item
                            // gets 100 dp. With 350 dp and 5 items: 350/5=70 fails, 4.5 gives
                            // about 77.8, and 3.5 gives 100, so items are 100 dp and three and a
                            // half fit across the screen. If the count falls below 1, the last
                            // width computed is kept: 60 dp with 2 items gives 40 dp.
                            double ideal = size - 0.5;
                            // Building the BigDecimal from a String keeps the repeated subtraction
                            // of 1 exact.
                            BigDecimal ideal2 = new BigDecimal(String.valueOf(ideal));

                            while (true) {
                                ideal = ideal2.doubleValue();
                                if (ideal < 1.0) break;

                                optimal = new BigDecimal(String.valueOf(availWidth / ideal2.doubleValue()));
                                if (optimal.doubleValue() >= 100.0) {
                                    break;
                                }

                                ideal2 = ideal2.subtract(new BigDecimal(1));
                            }
                            // A fractional fit starts the list at the edge instead of centring it.
                            isEqualWidth = true;
                        } else {
                            optimal = new BigDecimal(String.valueOf(100.0));
                        }

                        LinearLayout appList = (LinearLayout) blockActivity.findViewById(R.id.app_list);
                        // Clearing the old rows first keeps a rerun of the task from duplicating
                        // them.
                        appList.removeAllViews();

                        // The cast requires app_list's parent to be a FrameLayout.
                        if (isEqualWidth) {
                            ((FrameLayout.LayoutParams)
                                    appList.getLayoutParams()).gravity = Gravity.NO_GRAVITY;
                        } else {
                            ((FrameLayout.LayoutParams)
                                    appList.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                        }

                        LayoutInflater inflater = (LayoutInflater) blockActivity.
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        while (i < size) {
                            View row = inflater.inflate(R.layout.block_applist, null);
                            ViewGroup.LayoutParams params = row.findViewById(R.id.app_layout).getLayoutParams();

                            // Converts dp back to pixels with rounding, so 100 dp at density 3.0
                            // becomes 300 px.
                            params.width = (int)(optimal.floatValue() * density + 0.5f);

                            ImageView icon = (ImageView) row.findViewById(R.id.app_icon);

                            icon.setImageDrawable(icons.get(i));

                            TextView name = (TextView) row.findViewById(R.id.app_name);

                            name.setText(labels.get(i));
                            // Overwritten on every row, so the extra ends up holding the last
                            // row's label.
                            blockActivity.intent.putExtra("pkglabel", name.getText());

                            ViewTreeObserver vto = name.getViewTreeObserver();

                            // Mode 0 tells the listener this is the block screen; it unregisters
                            // itself after the first layout pass.
                            vto.addOnGlobalLayoutListener(new EllipsizeOnLayoutListener(this, name, 0));
                            appList.addView(row);
                            i++;
                        }
                    }
                }
            }

            break;
        }
        default:
        {
            // Same sizing and row building as the block branch, but it targets warn_app_list,
            // writes to the warn activity's intent, and passes mode 1 to the listener.
            AppWatchWarnActivity warnActivity = (AppWatchWarnActivity) activity;

            if (icons != null) {
                if (labels != null) {
                    int i = 0;
                    int size = icons.size();

                    if (size > 0) {
                        BigDecimal optimal = null;
                        boolean isEqualWidth = false;
                        WindowManager wm = (WindowManager) warnActivity.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point displaySize = new Point();

                        display.getSize(displaySize);

                        int width = displaySize.x;
                        float density = warnActivity.getResources().getDisplayMetrics().density;
                        int marginalWidth = 10;
                        int availWidth = (int) (width / density + 0.5f) - marginalWidth;
                        optimal = new BigDecimal(String.valueOf(availWidth / size));

                        // Each item should get at least 100 dp.
                        if (optimal.doubleValue() < 100.0) {
                            double ideal = size - 0.5;
                            BigDecimal ideal2 = new BigDecimal(String.valueOf(ideal));

                            while (true) {
                                ideal = ideal2.doubleValue();
                                if (ideal < 1.0) break;

                                optimal = new BigDecimal(String.valueOf(availWidth / ideal2.doubleValue()));
                                if (optimal.doubleValue() >= 100.0) {
                                    break;
                                }

                                ideal2 = ideal2.subtract(new BigDecimal(1));
                            }
                            isEqualWidth = true;
                        } else {
                            optimal = new BigDecimal(String.valueOf(100.0));
                        }

                        // The cast below requires this list's parent to be a FrameLayout as well.
                        LinearLayout warnAppList = (LinearLayout) warnActivity.findViewById(R.id.warn_app_list);
                        warnAppList.removeAllViews();

                        if (isEqualWidth) {
                            ((FrameLayout.LayoutParams)
                                    warnAppList.getLayoutParams()).gravity = Gravity.NO_GRAVITY;
                        } else {
                            ((FrameLayout.LayoutParams)
                                    warnAppList.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                        }

                        LayoutInflater inflater = (LayoutInflater) warnActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        while (i < size) {
                            View row = inflater.inflate(R.layout.block_applist, null);
                            ViewGroup.LayoutParams params = row.findViewById(R.id.app_layout).getLayoutParams();

                            params.width = (int)(optimal.floatValue() * density + 0.5f);

                            ImageView icon = (ImageView) row.findViewById(R.id.app_icon);

                            icon.setImageDrawable(icons.get(i));

                            TextView name = (TextView) row.findViewById(R.id.app_name);

                            name.setText(labels.get(i));
                            warnActivity.intent.putExtra("pkglabel", name.getText());

                            ViewTreeObserver vto = name.getViewTreeObserver();

                            vto.addOnGlobalLayoutListener(new EllipsizeOnLayoutListener(this, name, 1));
                            warnAppList.addView(row);
                            i++;
                        }
                    }
                }
            }

            break;
        }
        }
    }
}
