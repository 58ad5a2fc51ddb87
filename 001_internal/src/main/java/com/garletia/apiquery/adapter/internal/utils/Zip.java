package com.garletia.apiquery.adapter.internal.utils;

import net.lingala.zip4j.ZipFile;

/**
 * A zip archive on disk, read with zip4j.
 */
public class Zip extends ZipFile {

    public Zip(String zipFile) {
        super(zipFile);
    }
}
