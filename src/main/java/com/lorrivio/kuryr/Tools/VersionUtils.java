package com.lorrivio.kuryr.Tools;

public class VersionUtils {

    private VersionUtils() {}

    /**
     * latest has format "major.minor.buildNumber". Update is available when the build number
     * (last component) is positive and greater than current.
     */
    public static boolean isUpdateAvailable(String latest, int currentVersionCode) {
        if (latest == null || latest.trim().isEmpty()) return false;
        int latestCode = parseVersionCode(latest);
        // Unparsable values give -1 and so never count as an update.
        if (latestCode <= 0) return false;
        return latestCode > currentVersionCode;
    }

    /** Build number from "major.minor.build" or plain integer; -1 if unparsable. */
    public static int parseVersionCode(String latest) {
        if (latest == null) return -1;
        try {
            // Examples: "1.2.18" gives 18, "18" gives 18, "1.2.x" gives -1. With a trailing dot,
            // as in "1.2.", split drops the empty last part and 2 is returned.
            String[] parts = latest.trim().split("\\.");
            return Integer.parseInt(parts[parts.length - 1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "major.minor" part of "major.minor.build"; falls back to the trimmed input. */
    public static String parseDisplayName(String latest) {
        if (latest == null) return "";
        String trimmed = latest.trim();
        int lastDot = trimmed.lastIndexOf('.');
        // "1.2.18" gives "1.2". A string with no dot, or with its only dot at index 0, is returned
        // whole.
        return (lastDot > 0) ? trimmed.substring(0, lastDot) : trimmed;
    }
}
