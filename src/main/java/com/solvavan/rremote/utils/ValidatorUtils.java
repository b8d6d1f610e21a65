/*
 * Validates an IPv4 string by text rules alone.
 */
package com.solvavan.rremote.utils;

public class ValidatorUtils {

    /**
     * @return true only for a dotted IPv4 address of four parts, each 0 to 255
     */
    public static boolean validateIPString(String ip) {
        if (ip == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts: "1.2.3.4." gives five parts and fails, where
        // the default split would drop the empty one and accept it.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
