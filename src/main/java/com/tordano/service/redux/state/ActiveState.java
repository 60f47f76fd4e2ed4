/*
 * Models the highest-ranked state. When its fields no longer support ACTIVE, it asks the shared
 * store to move to a lower type. Its constructor copies an existing snapshot and then forces the
 * type.
 */
package com.tordano.service.redux.state;

import com.tordano.service.redux.action.StateChangeAction;
import com.tordano.service.redux.core.ReduxStore;

public class ActiveState extends AppState {

  public ActiveState(AppState state) {
    super(state);
    this.type = StateType.ACTIVE;
  }

  @Override
  public void sync() {
    StateType type = this.resolveType();

    // resolveType never ranks above the current type, so this fires only when data is missing. For
    // example, a set sessionId with a null session resolves to IDLE (2), which is below ACTIVE
    // (3), so a change to IDLE is dispatched.
    if (type.getValue() < this.type.getValue()) {
      // Downgrade to lowest state
      ReduxStore.getInstance(this.context).dispatch(new StateChangeAction(type));
    }
  }

  @Override
  public void downgrade(StateType state) {
    if (state.getValue() < this.type.getValue()) {

    }
  }

  @Override
  public void upgrade(StateType state) {
    if (this.type.getValue() < state.getValue()) {
      // Reset specific props
      this.setName(null);
      this.setEmail(null);
    }
  }
}
