/*
 * Models the middle-ranked state. sync drops to DEFAULT through the shared store once sessionId is
 * cleared, because resolveType then ranks below IDLE. upgrade handles moves away from IDLE.
 */
package com.tordano.service.redux.state;

import com.tordano.service.redux.action.ResetAction;
import com.tordano.service.redux.action.StateChangeAction;
import com.tordano.service.redux.core.ReduxStore;

public class IdleState extends AppState {
  public IdleState(AppState state) {
    super(state);
    this.type = StateType.IDLE;
  }

  @Override
  public void sync() {
    StateType type = this.resolveType();

    if (type.getValue() < this.type.getValue()) {
      ReduxStore.getInstance(this.context).dispatch(new StateChangeAction(type));
    }
  }

  @Override
  public void downgrade(StateType state) {

  }

  @Override
  public void upgrade(StateType state) {
    // Only ACTIVE ranks above IDLE, so an upgrade to ACTIVE clears name, email, visible and ready.
    // Any target that is not higher, IDLE or DEFAULT, instead dispatches a ResetAction to the
    // shared store.
    if (this.type.getValue() < state.getValue()) {
      // Reset specific props
      this.setName(null);
      this.setEmail(null);
      this.setVisible(false);
      this.setReady(false);
    } else {
      ReduxStore.getInstance(this.context).dispatch(new ResetAction());
    }
  }
}
