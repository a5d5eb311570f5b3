/*
 * Only passes the file name to UTF8ExifInterface's constructor, which reads the file's EXIF; all
 * tag writing is inherited.
 */
package com.android.grafika;

import java.io.IOException;

/**
 * The UTF-8 EXIF writer for devices below Lollipop. No device under minSdkVersion reaches it,
 * so it keeps the contract of UTF8ExifInterface and adds nothing.
 */
public class UTF8Lower21ExifInterface extends UTF8ExifInterface {
    public UTF8Lower21ExifInterface(String fileName) throws IOException {
        super(fileName);
    }
}
