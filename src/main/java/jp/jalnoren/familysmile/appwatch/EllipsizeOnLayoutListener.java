/*
 * A one-shot global-layout listener that limits an app name TextView to two lines and ends longer
 * text with an ellipsis. It removes itself first, so it runs once per view. Both mode branches do
 * the same work, and the task must be an AppListLoaderTask or the cast throws.
 */
package jp.jalnoren.familysmile.appwatch;

import android.os.AsyncTask;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import jp.jalnoren.familysmile.R;

final class EllipsizeOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final int mode;
    final TextView view;
    final AsyncTask task;

    public EllipsizeOnLayoutListener(AsyncTask task, TextView view, int mode)
    {
        this.mode = mode;
        this.task = task;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout()
    {
        switch (mode) {
        case 0:
        {
            TextView tv = view;
            ViewTreeObserver vto = tv.getViewTreeObserver();

            // Unregistering before setLines and setText keeps the relayout they trigger from
            // running this again.
            vto.removeOnGlobalLayoutListener(this);
            AppListLoaderTask loaderTask = (AppListLoaderTask)task;

            loaderTask.getClass();
            if (tv.getLineCount() >= 2) {
                // View.findViewById returns the view itself when its own id matches, so for the
                // app_name view this is tv itself.
                TextView name = (TextView) tv.findViewById(R.id.app_name);

                name.setLines(2);
            }
            // The line count still comes from the current layout of the full text, so overflowing
            // text is detected here.
            if (tv.getLineCount() > 2) {
                float avail = 0;

                // The ellipsis width is the sum of the first two lines' widths. For example, 120
                // px and 110 px allow 230 px of text before the "…", which then wraps back onto
                // two lines.
                for (int i = 0; i < 2; i++) {
                    Layout layout =  tv.getLayout();

                    avail += layout.getLineMax(i);
                }

                CharSequence text = tv.getText();
                TextPaint paint = tv.getPaint();
                text = TextUtils.ellipsize(text, paint, avail, TextUtils.TruncateAt.END);
                tv.setText(text);
            }

            break;
        }
        default:
        {
            // Same as mode 0; only the mode value passed by the warn screen differs.
            TextView tv = view;
            ViewTreeObserver vto = tv.getViewTreeObserver();

            vto.removeOnGlobalLayoutListener(this);

            AppListLoaderTask loaderTask = (AppListLoaderTask)task;

            loaderTask.getClass();
            if (tv.getLineCount() >= 2) {
                TextView name = (TextView) tv.findViewById(R.id.app_name);

                name.setLines(2);
            }
            if (tv.getLineCount() > 2) {
                float avail = 0;

                for (int i = 0; i < 2; i++) {
                    Layout layout =  tv.getLayout();

                    avail += layout.getLineMax(i);
                }

                CharSequence text = tv.getText();
                TextPaint paint = tv.getPaint();
                text = TextUtils.ellipsize(text, paint, avail, TextUtils.TruncateAt.END);
                tv.setText(text);
            }

            break;
        }
        }
    }
}
