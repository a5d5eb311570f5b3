/*
 * Tags are set one by one on a picture file, then written together by saveAttributes.
 */
package com.android.grafika;

import java.io.IOException;

/**
 * The EXIF writer that SaveOriginalImage sets tags through.
 */
public interface TCExifInterface {
    void setAttribute(String tag, String value);

    void saveAttributes() throws IOException;
}
