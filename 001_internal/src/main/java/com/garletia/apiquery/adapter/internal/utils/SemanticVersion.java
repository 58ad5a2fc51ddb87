/*
 * Shortens a three-part version to major.minor.
 */
package com.garletia.apiquery.adapter.internal.utils;

public class SemanticVersion {

    private static final String SEMVER_PATTERN = "\\d.\\d.\\d$";
    private static final String PATCH_PATTERN = ".\\d$";

    public static String removePatch(String version) {

        // The whole string must match, one digit per part: 3.0.1 becomes 3.0, while 2.0 or 3.10.1
        // come back unchanged.
        if (version.matches(SEMVER_PATTERN)) {
            return version.replaceAll(PATCH_PATTERN, "");
        }
        return version;
    }
}
