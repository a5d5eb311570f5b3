/*
 * Stores non-ASCII EXIF strings in two steps. setAttribute reserves room with '?' placeholders and
 * remembers the UTF-8 bytes per tag. After the normal save, saveAttributes finds each
 * placeholder's offset in the written file and overwrites it in place with those bytes.
 */
package com.android.grafika;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An ExifInterface that saves string values outside ASCII as their UTF-8 bytes, where
 * ExifInterface alone writes '?' for each such character.
 */
public class UTF8ExifInterface extends ExifInterface implements TCExifInterface {
    private final String fileName;
    /**
     * Tag to UTF-8 bytes, holding only the values that still need their placeholder overwritten.
     */
    private final Map<String, byte[]> utf8Values = new HashMap<String, byte[]>();

    public UTF8ExifInterface(String fileName) throws IOException {
        super(fileName);
        this.fileName = fileName;
    }

    /**
     * A value whose UTF-8 bytes outnumber its characters is set as that many '?', so that
     * saveAttributes leaves room for the bytes, and the bytes are written over them after saving.
     */
    @Override
    public void setAttribute(String tag, String value) {
        byte[] bytes = (value == null) ? null : value.getBytes(StandardCharsets.UTF_8);
        // The byte count exceeds the char count only when some character needs more than one byte.
        // For example, "Café 日本" has 7 chars but 12 bytes (é takes 2, each of the last two takes
        // 3), so 12 '?' are stored.
        if ((bytes != null) && (bytes.length > value.length())) {
            utf8Values.put(tag, bytes);
            char[] marks = new char[bytes.length];
            Arrays.fill(marks, '?');
            super.setAttribute(tag, new String(marks));
        }
        else {
            // An ASCII or null value drops any bytes remembered for the tag, so an earlier value
            // can't overwrite the new one.
            utf8Values.remove(tag);
            super.setAttribute(tag, value);
        }
    }

    @Override
    public void saveAttributes() throws IOException {
        // The save comes first because the placeholders' offsets only exist once the file has been
        // written.
        super.saveAttributes();
        if (utf8Values.isEmpty()) {
            return;
        }
        // A fresh ExifInterface reads the offsets as they are laid out in the file just written.
        ExifInterface saved = new ExifInterface(fileName);
        try (RandomAccessFile file = new RandomAccessFile(fileName, "rw")) {
            for (Map.Entry<String, byte[]> entry : utf8Values.entrySet()) {
                long[] range = saved.getAttributeRange(entry.getKey());
                // A tag with no range in the saved file is skipped.
                if (range != null) {
                    file.seek(range[0]);
                    file.write(entry.getValue());
                }
            }
        }
    }
}
