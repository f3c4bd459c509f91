/*
 * Lists the open windows. When the tab manager is not full, position 0 is a new-window row and
 * each tab sits one position lower; when it is full, positions map straight to tab indexes. Tab
 * rows show the WebView's title, URL, favicon and a close button. The new-window row is a
 * LinearContainer holding R.layout.windows_new.
 */
package jp.jalnoren.familysmile;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

final class WindowListAdapter extends BaseAdapter implements ListAdapter {

    final WindowsListLayout owner;

    WindowListAdapter(WindowsListLayout owner) {
        super();

        this.owner = owner;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (this.owner.activity.getTabManager().isFull() || position != 0) {
            int index;
            // Example: with 3 tabs and room for more, position 2 shows tab 1; with the manager
            // full, position 2 shows tab 2.
            if (this.owner.activity.getTabManager().isFull()) {
                index = position;
            } else {
                index = position - 1;
            }

            // An out-of-range index falls through, and convertView is returned as given.
            if (index >= 0 && getCount() > index) {
                // A recycled view of the other row type is not reused, so new-window rows and tab
                // rows never swap layouts.
                if (!(convertView instanceof WindowItemView))
                    view = new WindowItemView(this, this.owner.activity);
                else
                    view = convertView;

                WindowItemView windowItemView = (WindowItemView) view;
 
                final WebWindow window = this.owner.activity.getTabManager().getWindow(index);

                String title = window.getWebView().getTitle();
                String url = window.getWebView().getUrl();

                // A null title falls back to the windows_untitled string.
                if (title == null)
                    title = windowItemView.getContext().getString(R.string.windows_untitled);

                ((TextView) windowItemView.findViewById(R.id.text_title)).setText(title);
                ((TextView) windowItemView.findViewById(R.id.text_url)).setText(url);

                final ImageView imageView = (ImageView) windowItemView.findViewById(R.id.image_favicon);

                Bitmap favicon = window.getWebView().getFavicon();
                if (favicon != null) {
                    imageView.setImageBitmap(favicon);
                } else {
                    imageView.setImageResource(R.drawable.favicon);
                }

                View closeButton = windowItemView.findViewById(R.id.image_close);

                // The count includes the new-window row when present. So the button hides with one
                // tab and room for more (count 2) and shows from two tabs (count 3); with the
                // manager full at two tabs, it also hides.
                if (2 >= windowItemView.owner.getCount()) {
                    closeButton.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new CloseWindowClickListener(windowItemView, index));
                }
            }
        } else {
            if (convertView == null || !(convertView instanceof LinearContainer)) {
                LinearContainer linearContainer = new LinearContainer(this.owner.activity);
                view = linearContainer;
                View.inflate(this.owner.activity, R.layout.windows_new, linearContainer);
            } else
                view = convertView;
        }

        return view;
    }

    @Override
    public final int getCount() {
        // Counts one extra row for the new-window entry while the tab manager has room.
        int size = this.owner.activity.getTabManager().size();
        if (!this.owner.activity.getTabManager().isFull()) 
            size++;

        return size;
    }

    @Override
    public final Object getItem(int position) {
        WindowTabs tabs;

        if (this.owner.activity.getTabManager().isFull()) {
            tabs = this.owner.activity.getTabManager();
        } else {
            // The new-window row has no WebWindow, so its item is null.
            if (position == 0)
                return null;
            else {
                tabs     = this.owner.activity.getTabManager();
                position = position - 1;
            }
        }
 
        return tabs.getWindow(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0l;
    }

}
