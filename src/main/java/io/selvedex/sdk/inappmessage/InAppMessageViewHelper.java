/*
 * Places one in-app message view into an activity's content frame, removes it again, and tracks
 * the view that had focus for keyboard handling. attachToWindow() finds the android.R.id.content
 * group, records the focused view, and adds the message view either at once or, when the group has
 * no height yet, on the first global layout. addViewToGroup() detaches the view from any parent,
 * adds it invisible with type-dependent layout params and posts an InAppMessageShowTask. Each
 * return that abandons a show clears the manager's isInProgress flag, so a later show is not
 * blocked.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.helper.DisplayUtils;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.view.DefaultInAppMessageViewFactory;
import io.selvedex.sdk.view.InAppMessageView;

public final class InAppMessageViewHelper {
  public final DfnInAppMessage inAppMessage;
  public final InAppMessageViewListener viewFactory;
  /**
   * Must be set before attachToWindow(), which clears isInProgress and returns when it is null.
   * The deferred layout callback reads it again when it fires.
   */
  public InAppMessageView contentView;
  /**
   * Only the hideKeyboard() result callback writes it, and only ever to true.
   */
  public boolean keyboardDismissed = false;
  /**
   * Captured in attachToWindow() from the activity's current focus. While it is null, neither
   * keyboard method does anything.
   */
  public View focusedView = null;

  public InAppMessageViewHelper(DfnInAppMessage inAppMessage, DefaultInAppMessageViewFactory.ViewListener viewFactory) {
    this.inAppMessage = inAppMessage;
    this.viewFactory = viewFactory;
  }

  /**
   * Requests the soft keyboard for the view that had focus when the message was attached, if any
   * view had it.
   */
  public static void showKeyboard(final InAppMessageViewHelper inAppMessageViewHelper, final Activity activity) {
    if (CommonUtils.isNull(activity)) {
      return;
    }

    if (inAppMessageViewHelper.focusedView == null) {
      return;
    }

    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (CommonUtils.isNull(imm)) {
      return;
    }
    imm.showSoftInput(inAppMessageViewHelper.focusedView, InputMethodManager.SHOW_IMPLICIT);
  }

  public void hideKeyboard(Activity activity) {
    if (focusedView == null) {
      return;
    }

    if (CommonUtils.isNull(activity)) {
      return;
    }

    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (CommonUtils.isNull(imm)) {
      return;
    }
    // The result arrives later through the receiver, so keyboardDismissed can still be false right
    // after this call returns.
    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS,
        new ResultReceiver(null) {
          @Override // Define callback for keyboard dismissal
          public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Check if keyboardDismissed
            if (resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
              keyboardDismissed = true;
            }
          }
        });
  }

  /**
   * Attach view to activity
   *
   * @param activity activity
   * @param message message
   * @param isRetry retry
   */
  public void attachToWindow(final Activity activity, final DfnInAppMessage message, final boolean isRetry, final String UUID) {
    if (CommonUtils.isNull(contentView)) {
      AbxLog.d("view is null", true);
      InAppMessageManager.getInstance().isInProgress.set(false);
      return;
    }

    // A null window is only logged here. It leaves parentViewGroup null, and the check below turns
    // that into an abort.
    Window parentWindow = activity.getWindow();
    if (CommonUtils.isNull(parentWindow)) {
      AbxLog.d("parentWindow is null", true);
    }
    ViewGroup parentViewGroup = null;
    if (CommonUtils.notNull(parentWindow)) {
      View parentDecorView = parentWindow.getDecorView();
      if (CommonUtils.isNull(parentDecorView)) {
        AbxLog.d("parentDecorView is null", true);
      } else {
        parentViewGroup = parentDecorView.findViewById(android.R.id.content);
      }
    }
    if (CommonUtils.isNull(parentViewGroup)) {
      AbxLog.d("parentViewGroup is null", true);
      InAppMessageManager.getInstance().isInProgress.set(false);
      return;
    }

    AbxLog.d("parentViewGroup : " + parentViewGroup.getChildCount(), true);

    // Capture focused view reference so it can be refocused
    focusedView = activity.getCurrentFocus();

    // Add layout listener on parent view
    if (parentViewGroup.getHeight() == 0) {
      // A zero height means the content frame has not been laid out yet, so the add waits for a
      // global layout pass.
      final ViewGroup viewGroup = parentViewGroup;
      final ViewTreeObserver viewTreeObserver = viewGroup.getViewTreeObserver();
      // If the observer is no longer alive, no listener is registered and the view is not added.
      if (viewTreeObserver.isAlive()) {
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (CommonUtils.isNull(viewGroup)) {
              AbxLog.d("parentViewGroup is null", true);
              InAppMessageManager.getInstance().isInProgress.set(false);
              return;
            }

            if (CommonUtils.isNull(contentView)) {
              AbxLog.d("contentView is null", true);
              InAppMessageManager.getInstance().isInProgress.set(false);
              return;
            }

            int rootViewHeight = viewGroup.getHeight();
            AbxLog.d("Detected root view height of " + rootViewHeight + " in onGlobalLayout isRetry : " + isRetry, true);

            // Remove layout listener and add global layout tree wrapper
            viewGroup.removeView(contentView);
            // The view is removed first so addViewToGroup() starts from a detached view. The
            // listener then unregisters itself, so the add happens once.
            addViewToGroup(activity, viewGroup, contentView, message, isRetry, UUID);
            viewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        });
      }
    } else {
      // Add view
      int rootViewHeight = parentViewGroup.getHeight();
      AbxLog.d("Detected root view height of " + rootViewHeight + " in normal isRetry : " + isRetry, true);

      addViewToGroup(activity, parentViewGroup, contentView, message, isRetry, UUID);
    }
  }

  public void addViewToGroup(final Activity activity, final ViewGroup parentViewGroup, final InAppMessageView inAppMessageView, final DfnInAppMessage message, final boolean isRetry, final String UUID) {
    AbxLog.d("adding inAppMessageView to parentViewGroup", true);

    try {
      // 이전에 붙어있던 view가 있으면 제거한다.
      parentViewGroup.removeView(inAppMessageView);

      // removeView on parentViewGroup detaches only from that group, so a parent elsewhere is
      // removed explicitly. If a parent still remains, the add is abandoned, because a view can
      // have only one parent.
      if (CommonUtils.notNull(inAppMessageView.getParent())) {
        AbxLog.d("view's parent is removed. because view already has a parent.", true);
        ((ViewGroup)inAppMessageView.getParent()).removeView(inAppMessageView);
      }

      if (CommonUtils.notNull(inAppMessageView.getParent())) {
        AbxLog.d("view already has a parent", true);
        InAppMessageManager.getInstance().isInProgress.set(false);
        return;
      }

      InAppMessageManager manager = InAppMessageManager.getInstance();
      // A message already on screen takes precedence, and this one is abandoned.
      if (manager.isShown.get()) {
        AbxLog.d("InAppMessage is already shown", true);
        manager.isInProgress.set(false);
        return;
      }

      inAppMessageView.setVisibility(View.INVISIBLE); // 보이지 않는 상태로 붙인다.
      FrameLayout.LayoutParams params = createLayoutParams(activity);

      parentViewGroup.addView(inAppMessageView, params);
      // Posting puts the show task on the group's message queue, so it runs after the current work
      // on that thread. It receives this helper, the UUID and the retry flag.
      parentViewGroup.post(new InAppMessageShowTask(activity, inAppMessageView, parentViewGroup, message, this, UUID, isRetry) );
    } catch (Exception e) {
      AbxLog.e("addInAppMessageViewToViewGroup failed. ", e, true);
      InAppMessageManager.getInstance().isInProgress.set(false);
    }
  }

  /**
   * Full-screen messages, modal messages and messages with no type fill the parent.
   */
  public FrameLayout.LayoutParams createLayoutParams(final Activity activity) {
    // 화면 전체를 덮는다.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    if (CommonUtils.isNull(this.inAppMessage)) {
      AbxLog.d("getLayoutParams inAppMessage is null", true);
      return params;
    }

    if (CommonUtils.isNull(this.inAppMessage.getType())) {
      AbxLog.d("getLayoutParams inAppMessageType is null", true);
      return params;
    }

    if ("sticky_banner".equals(this.inAppMessage.getType())) {
      // Sticky banner 는 화면 전체가 아니라 위나 아래 영역에 노출한다.
      params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)DisplayUtils.dpToPx(activity, 98.0F));
      params.gravity = Gravity.CENTER_HORIZONTAL;

      params.rightMargin = (int)DisplayUtils.dpToPx(activity, 8.0F);
      params.leftMargin = (int)DisplayUtils.dpToPx(activity, 8.0F);
      params.topMargin = (int)DisplayUtils.dpToPx(activity, 8.0F);
      // This replaces CENTER_HORIZONTAL instead of combining with it, and the position check below
      // may replace it again.
      params.gravity = Gravity.TOP;
      String stickyBannerAlign = this.inAppMessage.getPosition();
      if (CommonUtils.isNullOrEmpty(stickyBannerAlign)) {
        return params;
      } else {
        // Exactly "top" keeps TOP. Any other non-empty value, such as "bottom", gives BOTTOM, and
        // the 8dp top margin stays set either way.
        if (stickyBannerAlign.equals("top")) {
          params.gravity = Gravity.TOP;
        } else {
          params.gravity = Gravity.BOTTOM;
        }
        AbxLog.d("getLayoutParams inAppMessageType stickyBannerAlign : " + stickyBannerAlign, true);
      }
    }

    return params;
  }

  /**
   * Returns false when the activity, view or content frame is missing, or when removal throws
   * IllegalStateException. True only means removeView returned without throwing.
   */
  public static boolean removeViewFromWindow(final Activity activity, final InAppMessageView view) {
    if (CommonUtils.isNull(activity)) {
      AbxLog.d("activity is null", true);
      return false;
    }

    if (CommonUtils.isNull(view)) {
      AbxLog.d("view is null", true);
      return false;
    }

    Window parentWindow = activity.getWindow();
    if (CommonUtils.isNull(parentWindow)) {
      AbxLog.d("parentWindow is null", true);
    }
    ViewGroup parentViewGroup = null;
    if (CommonUtils.notNull(parentWindow)) {
      View parentDecorView = parentWindow.getDecorView();
      if (CommonUtils.isNull(parentDecorView)) {
        AbxLog.d("parentDecorView is null", true);
      } else {
        parentViewGroup = parentDecorView.findViewById(android.R.id.content);
      }
    }
    if (CommonUtils.isNull(parentViewGroup)) {
      AbxLog.d("parentView is null", true);
      return false;
    } else {
      try {
        parentViewGroup.removeView(view);
        AbxLog.d("Removed view: " + view + "\nfrom parent: " + parentViewGroup + "\n" + activity, true);
        return true;
      } catch (IllegalStateException e) {
        AbxLog.e(e, true);
        return false;
      }
    }
  }
}
