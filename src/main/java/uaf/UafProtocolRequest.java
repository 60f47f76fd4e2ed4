/*
 * Immutable snapshot of a UAF client request. The Builder takes the activity and intent and takes
 * the intent type from the intent unless it is overridden. build then copies the message, channel
 * bindings and origin extras into final fields.
 */
package uaf;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.client.ClientActivity;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;

/** A UAF client request as the client activity received it. */
public class UafProtocolRequest {
    private final ClientActivity activity;
    private final UAFIntentType intentType;
    private final String message;
    private final String channelBindings;
    private final String origin;

    private UafProtocolRequest(Builder builder) {
        activity = builder.activity;
        intentType = builder.intentType;
        Intent intent = builder.intent;
        // The extras are read once here, so later changes to the intent aren't seen; a null intent
        // leaves all three null.
        message = intent == null ? null : intent.getStringExtra("message");
        channelBindings = intent == null ? null : intent.getStringExtra("channelBindings");
        origin = intent == null ? null : intent.getStringExtra("origin");
    }

    public ClientActivity getActivity() {
        return activity;
    }

    public UAFIntentType getIntentType() {
        return intentType;
    }

    public String getMessage() {
        return message;
    }

    public String getChannelBindings() {
        return channelBindings;
    }

    public String getOrigin() {
        return origin;
    }

    public static class Builder {
        private final ClientActivity activity;
        private final Intent intent;
        private UAFIntentType intentType;

        /** The intent type is the intent's UAFIntentType unless setIntentType gives one. */
        public Builder(ClientActivity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
            if (intent != null && intent.getStringExtra("UAFIntentType") != null) {
                // valueOf throws IllegalArgumentException when the extra names no UAFIntentType
                // constant; without the extra the type stays null unless setIntentType sets it.
                intentType = UAFIntentType.valueOf(intent.getStringExtra("UAFIntentType"));
            }
        }

        public Builder setIntentType(UAFIntentType intentType) {
            // Overrides whatever type the intent gave, including with null.
            this.intentType = intentType;
            return this;
        }

        public UafProtocolRequest build() {
            // Can be called more than once; each call reads the intent's extras again.
            return new UafProtocolRequest(this);
        }
    }
}
