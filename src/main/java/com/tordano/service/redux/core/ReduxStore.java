/*
 * Provides one shared store for the process. It is built lazily from the state saved through the
 * first caller's context, using a fresh reducer and notifier. Later calls return that same store
 * and ignore their context argument.
 */
package com.tordano.service.redux.core;

import android.content.Context;

import com.tordano.service.redux.notifier.Notifier;
import com.tordano.service.redux.reducer.StateReducer;
import com.tordano.service.redux.state.AppState;

public class ReduxStore extends BaseStore {

  /**
   * Volatile, so a store published inside the lock is fully visible to threads that read it
   * through the unlocked check.
   */
  private static volatile ReduxStore instance;
  private final Notifier notifier;

  private ReduxStore(AppState state, StateReducer reducer, Notifier notifier) {
    super(state, reducer, notifier);
    this.notifier = notifier;
  }

  public static ReduxStore getInstance(Context context) {
    // The reference is checked a second time inside the lock, so threads that race on the first
    // call still build only one store.
    if (ReduxStore.instance == null) {
      synchronized (ReduxStore.class) {
        if (ReduxStore.instance == null) {
          AppState state = AppState.load(context);
          ReduxStore.instance = new ReduxStore(state, new StateReducer(), new Notifier());
        }
      }
    }

    return ReduxStore.instance;
  }
}
