package com.lorrivio.kuryr.Tools;

/**
 * Pure rule for the phone number shown on the "call" button:
 * - no button at all when there is no number or the trimmed number is too short (<= 3 characters);
 * - otherwise a floating button when supported, else a notification.
 */
public final class CallButtonPolicy {

    /**
     * NONE means no call button is shown at all.
     */
    public enum Channel { NONE, FLOATING_BUTTON, NOTIFICATION }

    private CallButtonPolicy() {}

    public static Channel decide(String number, boolean floatingWindowSupported) {
        if (number == null) return Channel.NONE;
        // Trims but does not sanitize, so " 112 " gives NONE while "1234" gives a button.
        if (number.trim().length() <= 3) return Channel.NONE;
        return floatingWindowSupported ? Channel.FLOATING_BUTTON : Channel.NOTIFICATION;
    }
}
