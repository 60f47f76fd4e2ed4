/*
 * Holds the app's session and profile data as one persisted snapshot, tagged with a ranked type:
 * DEFAULT, IDLE or ACTIVE. load rebuilds the snapshot from the "state" storage and wraps it in the
 * subclass that matches its stored type. copyAsType makes a fresh copy wrapped the same way.
 * Subclasses override sync, upgrade and downgrade, using resolveType to find the highest rank the
 * current fields support. String setters pass values through StringUtil before storing them.
 */
package com.tordano.service.redux.state;

import android.content.Context;

import com.tordano.service.model.Account;
import com.tordano.service.model.Device;
import com.tordano.service.model.Session;
import com.tordano.service.redux.core.StateLifecycle;
import com.tordano.service.util.StorageUtil;
import com.tordano.service.util.StringUtil;

public class AppState implements StateLifecycle {
    /**
     * Transient, so it is not treated as persisted data; load reattaches it after reading.
     * getPackageName and the subclasses' store lookups depend on it being set.
     */
    protected transient Context context;
    /**
     * Subclass constructors overwrite this after copying. A blank state from load keeps DEFAULT.
     */
    protected StateType type = StateType.DEFAULT;
    private String sessionId = null;
    private String name = null;
    private String email = null;
    private String label = null;
    private String url = null;
    private String token = null;
    private String region = null;
    private String clientId = null;
    private String cursor = null;
    private String locale = null;
    private String version = null;
    private String key = null;
    private String displayName = null;
    private String avatarUrl = null;
    private String country = null;
    private boolean loading = false;
    private boolean offline = false;
    private boolean dirty = false;
    private boolean visible = false;
    private boolean connected = false;
    private boolean ready = false;
    private Session session = null;
    private Device device = null;
    private Account account = null;
    private long timestamp = 0L;
    private long updatedAt = 0L;
    private int retryCount = 0;

    /**
     * Protected constructor
     *
     * @param state Instance of state to inherit
     */
    protected AppState(AppState state) {
        // Copies every field by plain assignment, so session, device and account objects are
        // shared between the source and the copy rather than duplicated. Subclass constructors
        // call this first and then set their own type.
        this.context = state.context;
        this.type = state.type;
        this.sessionId = state.sessionId;
        this.name = state.name;
        this.displayName = state.displayName;
        this.version = state.version;
        this.avatarUrl = state.avatarUrl;
        this.key = state.key;
        this.email = state.email;
        this.label = state.label;
        this.country = state.country;
        this.url = state.url;
        this.token = state.token;
        this.region = state.region;
        this.clientId = state.clientId;
        this.cursor = state.cursor;
        this.locale = state.locale;
        this.loading = state.loading;
        this.offline = state.offline;
        this.dirty = state.dirty;
        this.visible = state.visible;
        this.connected = state.connected;
        this.ready = state.ready;
        this.session = state.session;
        this.device = state.device;
        this.account = state.account;
        // Internal Props
        this.timestamp = state.timestamp;
        this.updatedAt = state.updatedAt;
        this.retryCount = state.retryCount;
    }

    /**
     * Reads the saved snapshot and returns it as the subclass that matches its type, with context
     * attached.
     */
    public static AppState load(Context context) {
        StorageUtil store = StorageUtil.open(context, "state");
        AppState state = store.read(AppState.class);
        // Attach context
        AppState appState;

        // A null read result yields a blank plain AppState, not a DefaultState, so its lifecycle
        // hooks are the empty base ones.
        if (state == null) {
            appState = new AppState(context);
        } else {
            appState = state;
            // Context must be attached before the switch, because each subclass constructor copies
            // context from the deserialized object.
            appState.context = context;

            switch (state.type) {
                case ACTIVE:
                    appState = new ActiveState(state);
                    break;
                case IDLE:
                    appState = new IdleState(state);
                    break;
                case DEFAULT:
                    appState = new DefaultState(state);
                    break;
                default:
                    break;
            }
        }

        return appState;
    }

    /**
     * Always builds a new AppState first and then a typed wrapper, so callers get an instance
     * separate from the input. Nested model objects are still shared. Unlike load, an unmatched
     * type throws here instead of returning the raw object.
     */
    public static AppState copyAsType(AppState state) {
        AppState resolveState = new AppState(state);

        switch (resolveState.type) {
            case ACTIVE:
                resolveState = new ActiveState(resolveState);
                break;
            case IDLE:
                resolveState = new IdleState(resolveState);
                break;
            case DEFAULT:
                resolveState = new DefaultState(resolveState);
                break;
            default:
                throw new IllegalStateException("Invalid State Type");
        }

        return resolveState;
    }

    /**
     * Private constructor
     *
     * @param context Application Context
     */
    private AppState(Context context) {
        this.context = context;
    }

    /**
     * Each String setter stores the sanitized value, not the raw argument. Boolean and model
     * setters store their argument as given.
     */
    public void setCursor(String cursor) {
        this.cursor = StringUtil.sanitize(cursor);
    }

    public void setLocale(String locale) {
        this.locale = StringUtil.sanitize(locale);
    }

    public void setKey(String key) {
        this.key = StringUtil.sanitize(key);
    }

    /**
     * Tokens go through sanitizeToken instead of the general sanitize.
     */
    public void setToken(String token) {
        this.token = StringUtil.sanitizeToken(token);
    }

    public void setSessionId(String sessionId) {
        this.sessionId = StringUtil.sanitize(sessionId);
    }

    public void setCountry(String country) {
        this.country = StringUtil.sanitize(country);
    }

    public void setEmail(String email) {
        this.email = StringUtil.sanitize(email);
    }

    public void setName(String name) {
        this.name = StringUtil.sanitize(name);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLabel(String label) {
        this.label = StringUtil.sanitize(label);
    }

    /**
     * The base lifecycle hooks do nothing. Only the subclasses react to sync, upgrade or
     * downgrade.
     */
    @Override
    public void downgrade(StateType state) {

    }

    @Override
    public void sync() {

    }

    @Override
    public void upgrade(StateType state) {

    }

    public String getUrl() {
        return this.url;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public final StateType getType() {
        return this.type;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Delegates to the attached context, so it needs load or a copy of a loaded state to have set
     * context first.
     */
    public String getPackageName() {
        return this.context.getPackageName();
    }

    public String getKey() {
        return this.key;
    }

    public String getCountry() {
        return this.country;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * Returns the highest type the current fields support, never one above the current type. For
     * an ACTIVE state: a null sessionId gives DEFAULT, a set sessionId with a null session gives
     * IDLE, and both set gives ACTIVE. For an IDLE state, only sessionId is checked.
     */
    public StateType resolveType() {
        switch (this.type) {
            case ACTIVE:
                if (this.sessionId == null) {
                    return StateType.DEFAULT;
                } else if (this.session == null) {
                    return StateType.IDLE;
                } else {
                    return StateType.ACTIVE;
                }
            case IDLE:
                if (this.sessionId == null) {
                    return StateType.DEFAULT;
                } else {
                    return StateType.IDLE;
                }
            case DEFAULT:
                return StateType.DEFAULT;
            default:
                return StateType.DEFAULT;
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setUrl(String url) {
        this.url = StringUtil.sanitize(url);
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setDisplayName(String displayName) {
        this.displayName = StringUtil.sanitize(displayName);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setRegion(String region) {
        this.region = StringUtil.sanitize(region);
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = StringUtil.sanitize(avatarUrl);
    }

    public void setClientId(String clientId) {
        this.clientId = StringUtil.sanitize(clientId);
    }

    public void setVersion(String version) {
        this.version = StringUtil.sanitize(version);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Rank is compared through getValue, where DEFAULT is 1, IDLE is 2 and ACTIVE is 3. A higher
     * value means more session data is present.
     */
    public enum StateType {
        DEFAULT(1),
        IDLE(2),
        ACTIVE(3);

        private int value;

        StateType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
