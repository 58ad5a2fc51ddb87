/*
 * Fixed locations where uploaded specs are extracted.
 */
package com.garletia.apiquery.adapter.internal.utils;

public class Paths {
    public static String specificationPath = "/tmp/specs/";
    /**
     * Computed once at class load, so changing specificationPath later does not move projectPath.
     */
    public static String projectPath = specificationPath + "project/";
}
