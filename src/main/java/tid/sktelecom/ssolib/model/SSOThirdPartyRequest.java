/*
 * Read-only holder of a token request's package name, client id and timestamp text; it has getters
 * and no setters.
 */
package tid.sktelecom.ssolib.model;

/** A third-party app's request for the stored tokens: who asks, for which client, and when. */
public class SSOThirdPartyRequest {
    private String packageName;
    private String clientId;
    private String timestamp;

    public String getPackageName() {
        return packageName;
    }

    public String getClientId() {
        return clientId;
    }

    /** Epoch milliseconds as text. */
    public String getTimestamp() {
        return timestamp;
    }
}
