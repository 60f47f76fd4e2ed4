/*
 * Models the lowest-ranked state. sync and downgrade do nothing, because no lower type exists.
 * Only upgrading does work.
 */
package com.tordano.service.redux.state;

public class DefaultState extends AppState {
  public DefaultState(AppState state) {
    super(state);
    this.type = StateType.DEFAULT;
  }

  @Override
  public void sync() {
  }

  @Override
  public void downgrade(StateType state) {

  }

  @Override
  public void upgrade(StateType state) {
    // Only a move to a higher rank, IDLE or ACTIVE, is accepted; asking for DEFAULT throws. The
    // resets below clear session and connection fields but leave displayName, avatarUrl, key,
    // country, version, visible, session, device, account and the counters unchanged.
    if (this.type.getValue() >= state.getValue()) {
      throw new IllegalStateException("Must not reach upgrade block in default");
    }

    this.setSessionId(null);
    this.setName(null);
    this.setEmail(null);
    this.setLabel(null);
    this.setUrl(null);
    this.setToken(null);
    this.setRegion(null);
    this.setClientId(null);
    this.setCursor(null);
    this.setLocale(null);
    this.setLoading(false);
    this.setOffline(false);
    this.setDirty(false);
    this.setConnected(false);
    this.setReady(false);
  }
}
