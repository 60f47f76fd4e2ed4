/*
 * Returns fixed English texts for dialog prompts and buttons instead of localized resources, so
 * every locale sees the same words.
 */
package com.skplanet.fido.uaf.tidclient.util;

/** Texts of the authenticator's dialogs. */
public final class UiStrings {
    private UiStrings() {
    }

    public static CharSequence cancelConfirmMessage() {
        return "Stop the registration?";
    }

    public static CharSequence confirmText() {
        return "OK";
    }

    public static CharSequence cancelText() {
        return "Cancel";
    }
}
