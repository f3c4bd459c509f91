/*
 * Keeps up to eight WebWindow tabs for a MainActivity in an ordered list and tracks the active one
 * by its index. addWindow appends a window and makes it active. removeWindow and setActiveWindow
 * move that index, and getActiveWindow turns it back into a window. saveState writes the count,
 * the active index and each window's state keyed by position. restoreState reads these back to
 * rebuild the same number of windows.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class represents a collection of tabs.
 */
final class WindowTabs {
  private final ArrayList windows;
  private final MainActivity activity;

  /**
   * Set by destroy. Once true, getActiveWindow returns null whatever activeIndex holds.
   */
  private boolean released;

  /**
   * Index in windows of the shown tab. It is -1 after construction or closeAll.
   */
  private int activeIndex;

  WindowTabs(MainActivity activity) {
    this.windows = new ArrayList(8);
    this.activity = activity;
    this.activeIndex = -1;
  }

  /**
   * Returns the new window's index, which also becomes active. If eight windows already exist, it
   * adds nothing and returns -1.
   */
  final int addWindow(Context context, boolean isPrivate) {
    if (8 <= this.windows.size()) {
      return -1;
    }

    this.windows.add(new WebWindow(this, isPrivate, context));
    this.activeIndex = this.windows.size() - 1;

    return this.activeIndex;
  }

  final void closeAll() {
    Iterator i = this.windows.iterator();
    while (i.hasNext()) {
      ((WebWindow) i.next()).destroy();
    }

    this.windows.clear();
    this.activeIndex = -1;
  }

  /**
   * Unlike closeAll, activeIndex is left as it was. The released flag alone makes getActiveWindow
   * return null.
   */
  final void destroy() {
    this.released = true;

    Iterator i = this.windows.iterator();
    while (i.hasNext()) {
      ((WebWindow) i.next()).destroy();
    }

    this.windows.clear();
  }

  final int getActiveIndex() {
    return this.activeIndex;
  }

  final WebView getActiveWebView() {
    WebWindow w = getActiveWindow();
    return (w == null) ? null : w.getWebView();
  }

  final WebWindow getActiveWindow() {
    return (this.released || this.activeIndex < 0)
        ? null : ((WebWindow) this.windows.get(this.activeIndex));
  }

  final MainActivity getActivity() {
    return this.activity;
  }

  final int size() {
    return this.windows.size();
  }

  final WebWindow getWindow(int index) {
    return (WebWindow) this.windows.get(index);
  }

  final int indexOf(WebWindow window) {
    return this.windows.indexOf(window);
  }

  final boolean isFull() {
    return 8 <= this.windows.size();
  }

  final void removeWindow(int index) {
    final ArrayList windows = this.windows;
    if (index < windows.size()) {
      final int active = this.activeIndex;
      ((WebWindow) windows.get(index)).destroy();
      windows.remove(index);
      // Removing the active window, or one before it, moves the active index down by one, but not
      // below 0. With active 2 and window 1 removed, active becomes 1. With active 0 and window 0
      // removed, active stays 0.
      if (active >= index) {
        this.activeIndex = Math.max(0, active - 1);
      }
    }
  }

  final boolean restoreState(Bundle state) {
    int size = state.getInt("windows_size");
    // At least one window is always created, even when the bundle holds no count.
    size = Math.max(1, size);
    if (size == 0) {
      return false;
    }

    for (int i = 0; i < size; i++) {
      // All windows are added first, so that each index exists before the next loop restores its
      // state by that index.
      addWindow(this.activity.getApplicationContext(), false);
      this.activity.showTabView();
    }

    for (int i = 0; i < size; i++) {
      WebWindow window = (WebWindow) this.windows.get(i);
      window.restoreState(i, state);
    }
    // addWindow leaves the last window active, so the saved active index must be applied after the
    // loops.
    this.activeIndex = state.getInt("windows_active");

    return true;
  }

  final void saveState(Bundle state) {
    final ArrayList windows = this.windows;
    // These keys and the per-window indexes are exactly what restoreState reads.
    state.putInt("windows_size", windows.size());
    state.putInt("windows_active", this.activeIndex);
    for (int i = 0; i < windows.size(); i++) {
      ((WebWindow) windows.get(i)).saveState(i, state);
    }
  }

  final boolean setActiveWindow(int index) {
    // Indexes of eight or more are rejected, matching the window cap.
    if (8 <= index) {
      return false;
    }

    final ArrayList windows = this.windows;
    if (windows == null) {
      return false;
    }

    // When the index really changes, the newly active window's dialogs are flushed. Choosing the
    // current index again only returns true.
    if (this.activeIndex != index) {
      ((WebWindow) windows.get(this.activeIndex)).getClass();
      this.activeIndex = index;
      ((WebWindow) windows.get(index)).flushDialogs();
    }
    return true;
  }
}
