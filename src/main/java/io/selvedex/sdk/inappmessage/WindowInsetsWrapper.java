/*
 * Wraps a value held as Object and reads system window insets and the display cutout by casting it
 * to WindowInsets on each call. A value of another type therefore fails at the getter with
 * ClassCastException, not at construction. equals() and hashCode() delegate to the wrapped value,
 * treating null as equal to null.
 */
package io.selvedex.sdk.inappmessage;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public final class WindowInsetsWrapper {
  public final Object windowInsets;

  public WindowInsetsWrapper(Object windowInsets) {
    this.windowInsets = windowInsets;
  }

  public int getLeftInset() {
    return ((WindowInsets)this.windowInsets).getSystemWindowInsetLeft();
  }

  public int getTopInset() {
    return ((WindowInsets)this.windowInsets).getSystemWindowInsetTop();
  }

  public int getRightInset() {
    return ((WindowInsets)this.windowInsets).getSystemWindowInsetRight();
  }

  public int getBottomInset() {
    return ((WindowInsets)this.windowInsets).getSystemWindowInsetBottom();
  }

  public DisplayCutoutWrapper getDisplayCutout() {
    // DisplayCutout exists from API 28 (P). Below that, or when the insets report no cutout, this
    // returns null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return null;
    } else {
      DisplayCutout displayCutout = ((WindowInsets)this.windowInsets).getDisplayCutout();
      return displayCutout != null ? new DisplayCutoutWrapper(displayCutout) : null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o != null && WindowInsetsWrapper.class == o.getClass()) {
      WindowInsetsWrapper that = (WindowInsetsWrapper)o;
      return this.windowInsets == null ? that.windowInsets == null : this.windowInsets.equals(that.windowInsets);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return this.windowInsets == null ? 0 : this.windowInsets.hashCode();
  }
}
