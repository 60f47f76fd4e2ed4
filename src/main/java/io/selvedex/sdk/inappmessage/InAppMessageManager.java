/*
 * Holds process-wide in-app message state and drives showing and closing a message on the current
 * activity. Callers check canShow() or call show(), which runs the same guards in the same order
 * and then sets isInProgress. On a single-thread executor it picks either the cached last message
 * or the requested one, raises that campaign's frequency counters in the local store, builds a
 * view factory and asks it to show. onClose() caches the message for event ordinals 7 and 9 and
 * dismisses the view factory, and the next non-retry show() replays that cached message first. The
 * activity, view factory and cached message are held by soft references, and a view factory that
 * is still reachable blocks further shows.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.InAppMessageEvent;
import io.selvedex.sdk.factory.ComponentFactory;
import io.selvedex.sdk.factory.DefaultComponentFactory;
import io.selvedex.sdk.handler.SdkHandler;
import io.selvedex.sdk.helper.DbUtils;
import io.selvedex.sdk.registry.DataRegistryKey;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.view.DefaultInAppMessageViewFactory;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manage inAppMessage.
 */
public final class InAppMessageManager {
  /** 인앱메세지가 화면에 노출되어 있는가? */
  public final AtomicBoolean isShown = new AtomicBoolean(false);
  /** 메세지 show, close 작업이 진행 중인가? */
  public final AtomicBoolean isInProgress = new AtomicBoolean(false);
  /** InAppMessage 일시 정지 여부 */
  public final AtomicBoolean isPaused = new AtomicBoolean(false);
  /**
   * Created on demand by canShow() and show() when null or shut down. Its one worker thread runs
   * show tasks one after another in submission order.
   */
  public ExecutorService executorService;
  /**
   * Set by getViewFactory() on each show attempt, possibly wrapping null. A non-null referent
   * makes canShow() and show() refuse. In this class it is cleared only by onClose(), when the
   * activity is gone.
   */
  public SoftReference<InAppMessageViewFactory> viewFactoryRef;
  /** 마지막으로 노출하거나 노출하려 했지만 못한 인앱메세지 */
  public SoftReference<DfnInAppMessage> shownMessageRef;
  /**
   * Every use casts it to DefaultComponentFactory to reach dataRegistry and sdkHandler, so it must
   * be that type. setFactory() accepts only that type.
   */
  public ComponentFactory factory;
  /**
   * Read through getActivity(), which yields null if the reference is unset or its activity has
   * been collected. Most operations here stop when that happens.
   */
  public SoftReference<Activity> activityRef;

  /**
   * Returns the single instance created when SingletonHolder is first initialized. JVM class
   * initialization runs that creation once, even across threads.
   */
  public static InAppMessageManager getInstance() {
    return InAppMessageManager.SingletonHolder.instance;
  }

  /**
   * Copies the current view factory's message into shownMessageRef. It does nothing unless the
   * reference, its factory and that factory's message are all non-null.
   */
  public void cacheShownMessage(InAppMessageEvent event) {
    if (CommonUtils.isNull(viewFactoryRef) || CommonUtils.isNull(viewFactoryRef.get()) || CommonUtils.isNull(viewFactoryRef.get().getInAppMessage())) {
      return;
    }

    // 이 순번의 이벤트만 다음 노출을 위해 메세지를 남긴다.
    int ordinal = event.ordinal();
    // Only events with ordinal 7 or 9 keep the message. Any other ordinal leaves an earlier cached
    // message in place.
    if (ordinal == 7 || ordinal == 9) {
      this.shownMessageRef = new SoftReference<>(viewFactoryRef.get().getInAppMessage());
    }
  }

  /**
   * 인앱메세지를 닫는다
   */
  public void onClose(InAppMessageEvent event) {
    final Activity activity = getActivity();

    // Without an activity the view cannot be dismissed. This path only caches the message, drops
    // the view factory and clears isInProgress, so a later show() is not blocked.
    if (CommonUtils.isNull(activity)) {
      AbxLog.w("onClose() activity is null", true);
      cacheShownMessage(event);
      if (CommonUtils.notNull(this.viewFactoryRef)) {
        this.viewFactoryRef.clear();
        this.viewFactoryRef = null;
      }
      this.isInProgress.set(false);
      return;
    }
    // A message that is not shown is only logged. The dismiss below still runs if a view factory
    // exists.
    if (!this.isShown.get()) {
      AbxLog.w("onClose() inAppMessage is not shown", true);
    }
    // This return and the next leave isInProgress and any cached message untouched.
    if (CommonUtils.isNull(this.viewFactoryRef)) {
      AbxLog.w("onClose() inAppMessageViewFactory Reference is null", true);
      return;
    }
    if (CommonUtils.isNull(this.viewFactoryRef.get())) {
      AbxLog.w("onClose() inAppMessageViewFactory is null", true);
      return;
    }

    // Marks a close in progress before caching and dismissing, so canShow() and show() refuse
    // while it runs. This method does not clear the flag on this path.
    this.isInProgress.set(true);
    cacheShownMessage(event);

    this.viewFactoryRef.get().dismiss(activity);
  }

  /**
   * True only when the registry's in-app message config holds exactly 1. A missing key reads as
   * -1, and a null factory or registry also gives false.
   */
  public boolean isInAppMessageActive() {
    if (CommonUtils.isNull(this.factory) || CommonUtils.isNull(((DefaultComponentFactory) this.factory).dataRegistry)) {
      return false;
    }

    long inAppMessageStatus = ((DefaultComponentFactory) this.factory).dataRegistry.getLong(DataRegistryKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
    return inAppMessageStatus == 1;
  }

  public void setFactory(DefaultComponentFactory factory) {
    this.factory = factory;
  }

  /**
   * Runs the checks of show() in the same order, minus the message null check, and reports the
   * first failure only through the log. It also creates a fresh executor when none is usable.
   */
  public boolean canShow() {
    if (this.executorService == null || this.executorService.isShutdown()) {
      this.executorService = Executors.newSingleThreadExecutor();
    }

    ExecutorService execution = this.executorService;
    if (execution == null) {
      AbxLog.w("show() inAppMessageExecutorService is null", true);
      return false;
    }

    if (execution.isShutdown()) {
      AbxLog.w("show() inAppMessageExecutorService is shutdown", true);
      return false;
    }

    final Activity activity = getActivity();
    if (CommonUtils.isNull(activity)) {
      AbxLog.w("show() activity is null", true);
      return false;
    }

    if (CommonUtils.isNull(this.factory)) {
      AbxLog.w("show() factory is null", true);
      return false;
    }

    long inAppMessageStatus = ((DefaultComponentFactory) factory).dataRegistry.getLong(DataRegistryKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
    if (inAppMessageStatus != 1) {
      AbxLog.w("show() InAppMessage is not active", true);
      return false;
    }

    if (this.isShown.get()) {
      AbxLog.w("show() InAppMessage is already shown", true);
      return false;
    }

    // A soft reference that wraps null, as getViewFactory() stores for an invalid type, does not
    // block here.
    if (CommonUtils.notNull(this.viewFactoryRef) && CommonUtils.notNull(this.viewFactoryRef.get())) {
      AbxLog.w("show() inAppMessageViewFactory is not null", true);
      return false;
    }

    if (this.isInProgress.get()) {
      AbxLog.w("show() InAppMessage is in progress", true);
      return false;
    }

    if (this.isPaused.get()) {
      AbxLog.w("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage().", true);
      return false;
    }

    return true;
  }

  public Activity getActivity() {
    return this.activityRef == null ? null : this.activityRef.get();
  }

  /**
   * 노출 조건을 확인한 뒤 인앱메세지를 노출한다.
   */
  public void show(final DfnInAppMessage inAppMessage, final Completion<Result<Empty>> completion, final boolean isRetry) {
    // Each guard below logs, passes an Error with the same reason to the completion if one is
    // given, and returns without touching isInProgress. In these cases the completion runs on the
    // caller's thread; once the task is submitted it runs on the executor thread.
    if (this.executorService == null || this.executorService.isShutdown()) {
      this.executorService = Executors.newSingleThreadExecutor();
    }

    ExecutorService execution = this.executorService;
    if (execution == null) {
      AbxLog.w("show() inAppMessageExecutorService is null", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("inAppMessageExecutorService is null"));
      }
      return;
    }

    if (execution.isShutdown()) {
      AbxLog.w("show() inAppMessageExecutorService is shutdown", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("inAppMessageExecutorService is shutdown"));
      }
      return;
    }

    if (inAppMessage == null) {
      AbxLog.w("show() No Valid InAppMessage", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("No Valid InAppMessage"));
      }
      return;
    }

    final Activity activity = getActivity();
    if (CommonUtils.isNull(activity)) {
      AbxLog.w("show() activity is null", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("activity is null"));
      }
      return;
    }

    if (CommonUtils.isNull(this.factory)) {
      AbxLog.w("show() factory is null", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("factory is null"));
      }
      return;
    }

    long inAppMessageStatus = ((DefaultComponentFactory) factory).dataRegistry.getLong(DataRegistryKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
    if (inAppMessageStatus != 1) {
      AbxLog.w("show() InAppMessage is not active", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("InAppMessage is not active"));
      }
      return;
    }

    if (this.isShown.get()) {
      AbxLog.w("show() InAppMessage is already shown", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("InAppMessage is already shown"));
      }
      return;
    }

    if (CommonUtils.notNull(this.viewFactoryRef) && CommonUtils.notNull(this.viewFactoryRef.get())) {
      AbxLog.w("show() inAppMessageViewFactory is not null", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("inAppMessageViewFactory is not null"));
      }
      return;
    }

    if (this.isInProgress.get()) {
      AbxLog.w("show() InAppMessage is in progress", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("InAppMessage is in progress"));
      }
      return;
    }

    if (this.isPaused.get()) {
      AbxLog.w("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage().", true);
      if (CommonUtils.notNull(completion)) {
        completion.handle(Error.of("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage()."));
      }
      return;
    }

    // Set before submitting, so a second show() that arrives before the task runs is refused. On
    // the task's invalid-type path, getViewFactory() resets it.
    isInProgress.set(true);

    execution.submit(new Runnable() {
      @Override public void run() {
        boolean retry = isRetry;

        DfnInAppMessage message;
        // On a first attempt, a message cached by cacheShownMessage() takes priority over the
        // requested one. It is consumed by clearing the reference, and the show is treated as a
        // retry. Example: after a close by an ordinal-7 event, show(B, c, false) displays the
        // cached message, not B, with retry true.
        if (!retry) {
          // 마지막 항목이 있으면 그 메세지를 다시 노출한다.
          DfnInAppMessage lastMessage = CommonUtils.isNull(shownMessageRef) ? null : shownMessageRef.get();
          if (CommonUtils.notNull(lastMessage)) {
            message = lastMessage;
            if (CommonUtils.notNull(shownMessageRef)) {
              shownMessageRef.clear();
              shownMessageRef = null;
            }
            retry = true;
          } else {
            message = inAppMessage;
          }
        } else {
          message = inAppMessage;
        }

        // A new store is built per task from the application context and the registry. The
        // frequency update runs before the type check, so a message with an invalid type still has
        // its counters raised.
        FrequencyCapStore frequencyCapStore = new FrequencyCapStore(activity.getApplicationContext(), ((DefaultComponentFactory) factory).dataRegistry);
        increaseFrequencyByCampaignId(frequencyCapStore, message.getCampaignId());
        InAppMessageViewFactory inAppMessageViewFactory = getViewFactory(frequencyCapStore, message);
        // getViewFactory() has already reset isInProgress for this case, so only the completion is
        // told.
        if (CommonUtils.isNull(inAppMessageViewFactory)) {
          if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of("Invalid in app message type"));
          }
          return;
        }
        inAppMessageViewFactory.show(activity, message, retry);

        // Success means the view factory's show() returned, not that the message is visible.
        if (CommonUtils.notNull(completion)) {
          completion.handle(Success.empty());
        }
      }
    });
  }

  /**
   * 노출 빈도 제한에 걸리지 않은 캠페인의 노출 횟수를 늘린다.
   */
  private void increaseFrequencyByCampaignId(final FrequencyCapStore frequencyCapStore, final String campaignId) {
    // Reads the campaign's counters joined with its limits. The WHERE clause returns the row only
    // while the session count is under the per-session cap, or that cap is 0, so a campaign at its
    // session cap gets no update.
    SQLiteDatabase readableDatabase = frequencyCapStore.dbHelper.getReadableDatabase();
    String userId = AdBrixRm.getUserId();
    String query = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyUserId, FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, EndDateTime, InAppIdentifierType FROM CurrentFrequency JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId WHERE CurrentFrequency.CampaignId = ?"
        + "  AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession OR InAppMessage.FrequencyCapPerSession = 0 )";
    AbxLog.d("increaseFrequencyByCampaignId: " + query, true);
    Cursor cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(campaignId)});
    while (cursor.moveToNext()) {
      long lastGroupStartTime = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime"));
      int lastGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
      int currentCapPerSession = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerSession"));
      int currentCapPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
      int periodInMinutes = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
      int capPerPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
      String identifierType = cursor.getString(cursor.getColumnIndex("InAppIdentifierType"));
      long endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
      long currentTimeMillis = System.currentTimeMillis();
      String frequencyUserId = cursor.getString(cursor.getColumnIndex("FrequencyUserId"));
      // For user_id campaigns the row changes only when the current SDK user id equals the stored
      // one. A null user id or a mismatch changes nothing.
      if (identifierType != null && identifierType.equals("user_id")) {
        if (userId != null && userId.equals(frequencyUserId)) {
          // With no per-period cap, both counters and the group count rise, and the group start
          // moves to now.
          if (capPerPeriod == 0) {
            currentCapPerSession++;
            currentCapPerUser++;
            frequencyCapStore.updateFrequency(campaignId, currentCapPerSession, currentCapPerUser, currentTimeMillis, lastGroupCount + 1, identifierType, userId, endDateTime);
          } else if (lastGroupStartTime + periodInMinutes * 60000L < currentTimeMillis) {
            currentCapPerSession++;
            currentCapPerUser++;
            frequencyCapStore.updateFrequency(campaignId, currentCapPerSession, currentCapPerUser, currentTimeMillis, 1, identifierType, userId, endDateTime);
          } else if (lastGroupCount < capPerPeriod) {
            currentCapPerSession++;
            currentCapPerUser++;
            frequencyCapStore.updateFrequency(campaignId, currentCapPerSession, currentCapPerUser, lastGroupStartTime, lastGroupCount + 1, identifierType, userId, endDateTime);
          }
        }
      } else if (capPerPeriod == 0) {
        currentCapPerSession++;
        currentCapPerUser++;
        frequencyCapStore.updateFrequency(campaignId, currentCapPerSession, currentCapPerUser, currentTimeMillis, lastGroupCount + 1, identifierType, null, endDateTime);
      } else if (periodInMinutes * 60000L + lastGroupStartTime < currentTimeMillis) {
        currentCapPerSession++;
        currentCapPerUser++;
        frequencyCapStore.updateFrequency(campaignId, currentCapPerSession, currentCapPerUser, currentTimeMillis, 1, identifierType, null, endDateTime);
      } else if (lastGroupCount < capPerPeriod) {
        currentCapPerSession++;
        currentCapPerUser++;
        frequencyCapStore.updateFrequency(campaignId, currentCapPerSession, currentCapPerUser, lastGroupStartTime, lastGroupCount + 1, identifierType, null, endDateTime);
      }
    }
    DbUtils.close(cursor);
  }

  /**
   * Maps the three known types to a DefaultInAppMessageViewFactory built on the given store and
   * the factory's SDK handler. A null, empty or unknown type yields null and clears isInProgress,
   * since no view will be shown.
   */
  private InAppMessageViewFactory getViewFactory(final FrequencyCapStore frequencyCapStore, final DfnInAppMessage inAppMessage) {
    final InAppMessageViewFactory viewFactory;

    SdkHandler sdkHandler = ((DefaultComponentFactory) this.factory).sdkHandler;

    if (CommonUtils.isNullOrEmpty(inAppMessage.getType())) {
      AbxLog.w("inAppMessage Type is null or empty", true);
      viewFactory = null;
      InAppMessageManager.getInstance().isInProgress.set(false);
    } else {
      String type = inAppMessage.getType();
      switch (type) {
        case "sticky_banner": // Banner
        case "full_screen": // Full screen
        case "modal": // Modal
          viewFactory = new DefaultInAppMessageViewFactory(frequencyCapStore, sdkHandler);
          break;
        default:
          AbxLog.w("Invalid in app message type. Cannot get factory.", true);
          viewFactory = null;
          InAppMessageManager.getInstance().isInProgress.set(false);
          break;
      }
    }

    // Stored even when null, which leaves viewFactoryRef non-null but empty after a failed lookup.
    // The local strong reference keeps the factory reachable until it is returned.
    this.viewFactoryRef = new SoftReference<>(viewFactory);
    return this.viewFactoryRef.get();
  }

  /**
   * Returns the stored message that matches the event name. It returns null when messages are
   * inactive, there is no activity or factory, or the store lookup throws.
   */
  public DfnInAppMessage findInAppMessageByEvent(String eventName) {
    // In-app message disabled on config
    if (!isInAppMessageActive()) {
      return null;
    }

    final Activity activity = getActivity();
    if (CommonUtils.isNull(activity)) {
      AbxLog.d("getInAppMessageByEventName activity is null", true);
      return null;
    }

    if (CommonUtils.isNull(this.factory)) {
      AbxLog.d("factory is null", true);
      return null;
    }

    InAppMessageManager.checkOrientation(activity);

    // Get frequency store
    FrequencyCapStore frequencyCapStore = new FrequencyCapStore(activity.getApplicationContext(), ((DefaultComponentFactory) this.factory).dataRegistry);

    try {
      return frequencyCapStore.getInAppMessageByEventName(eventName);
    } catch (Exception e) {
      AbxLog.w(e, true);
      return null;
    }
  }

  /**
   * screen orientation 을 확인한다.
   */
  public static void checkOrientation(final Activity activity) {
    try {
      int orientation = activity.getResources().getConfiguration().orientation;
    } catch (Exception e) {
      AbxLog.w(e, true);
    }
  }

  /**
   * Holder class whose static field is initialized on first access, which happens through
   * getInstance().
   */
  public static final class SingletonHolder {
    public static final InAppMessageManager instance = new InAppMessageManager();
  }
}
