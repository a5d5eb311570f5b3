/*
 * Saves a captured JPEG in the background, optionally stamping it with a block of text lines and a
 * logo, and sets EXIF tags on the result. doInBackground reads the text format, location, GPS
 * text, font, size, color and positions from the CameraCaptureActivity instance and from its
 * static fields. When there is nothing to draw, it keeps the camera bytes and only sets the
 * Orientation tag. Otherwise it decodes the bytes, renders the lines to a separate bitmap, and
 * draws that bitmap and the logo onto the photo, counter-rotated for the capture angle. It then
 * recompresses the photo, copies tags from the original metadata and moves the cache file onto
 * fileName. On both paths a thumbnail is left in a field, and onPostExecute passes it to
 * afterPhotoSaved on the UI thread after asking the media scanner to index the file.
 */
package com.android.grafika;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.example.android.displayingbitmaps.util.ImageResizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single-use AsyncTask. Its inputs come through the constructor and the activity, and
 * doInBackground leaves its results in the thumbnail and _curLocation fields for onPostExecute to
 * read once the work is done. The String parameters are ignored, and doInBackground returns null
 * on every path.
 */
public class SaveOriginalImage extends AsyncTask<String, Void, String> {
	/**
	 * Encoded JPEG bytes from the camera. The plain path writes them verbatim, while the overlay
	 * path decodes them into a mutable bitmap and also reads their EXIF metadata.
	 */
	byte[] data;
	/**
	 * Stream for the recompressed JPEG; it is opened, flushed and closed within the overlay path
	 * of doInBackground.
	 */
	OutputStream dataOutputStream;
	ProgressDialog progressDialog;
	/**
	 * Final destination path. The picture is first built in a cache file and then moved here with
	 * REPLACE_EXISTING, so any file already at this path is overwritten. The media scanner and
	 * afterPhotoSaved also receive this path.
	 */
	String fileName;
	/**
	 * Source of every user setting read in doInBackground and the receiver of afterPhotoSaved. Its
	 * getters are called from the worker thread.
	 */
	CameraCaptureActivity activityContext;
	/**
	 * Location text from the activity. It is set in doInBackground and read in onPostExecute, so
	 * it only holds the current value after the background work has run.
	 */
	String _curLocation;
	String sbCaption;
	String fileType;
    /**
     * Preview for the activity. It comes either from the embedded EXIF thumbnail or from decoding
     * the saved file at a requested 80 by 80, and it stays null if an exception ends the
     * background work first.
     */
    Bitmap thumbnail;
    /**
     * Capture rotation in degrees; only 0, 90, 180 and 270 have cases. These choose the canvas
     * rotation for the overlays and the EXIF Orientation value. Any other value draws neither the
     * text block nor the logo and writes Orientation 1.
     */
    int degrees;
    /**
     * Capture time given by the caller. It is the overlay date when the EXIF DateTime is not used
     * or fails to parse, and it is passed unchanged to afterPhotoSaved.
     */
    Date time;

	/**
	 * Only stores references, keeping the byte array as given rather than copying it. No work
	 * happens until execute runs doInBackground on a worker thread.
	 */
	public SaveOriginalImage(byte[] data, String fileName, CameraCaptureActivity context,  String bcaption, int degree, Date t) {
		this.data = data;
		this.fileName = fileName;
		this.activityContext = context;
		this.sbCaption = bcaption;
        degrees = degree;
        time = t;
	}

	/**
	 * Runs on the AsyncTask worker thread and picks one of two paths. The fast path keeps the
	 * camera bytes and only sets the Orientation tag. The overlay path decodes, draws,
	 * recompresses and rebuilds EXIF from the original metadata. Exceptions reaching the outer
	 * catch are printed and swallowed, so onPostExecute still runs.
	 */
	@Override
	protected String doInBackground(String... params) {
        try {
            // The format string picks the date text. It is either "None", a prefix "systema;",
            // "systemd;" or "systemt;" followed by DateFormat style numbers, or else a
            // SimpleDateFormat pattern. Whether it ends with "S" also decides which time is shown.
            String mtextFormat = activityContext.get_textFormat();
            _curLocation = activityContext.get_textLocation();
            String _gpsLocation = activityContext.get_textGps();

            Bitmap bpicture;
            File tempFile;
            // The temp name is the cache directory plus a millisecond timestamp from
            // date_time_string. The JPEG and its EXIF edit are therefore finished before the move
            // puts a file at fileName.
            String tempFileName = activityContext.getCacheDir().getAbsolutePath() + "/" + date_time_string();

            // With no date format, location, GPS text, custom text, altitude or speed line and no
            // logo there is nothing to draw. The camera bytes are written out untouched, with no
            // recompression and the original EXIF kept, and only the Orientation tag is changed.
            if (mtextFormat.equalsIgnoreCase("None") && ((_curLocation == null) || _curLocation.isEmpty()) && ((_gpsLocation == null) || _gpsLocation.isEmpty()) && ((CameraCaptureActivity.s_customText == null) || CameraCaptureActivity.s_customText.isEmpty())
                    && (CameraCaptureActivity.g_selectedLogoImage == null) && !(CameraCaptureActivity.s_showAltandSpeed && (CameraCaptureActivity._gpsHasAltitude || CameraCaptureActivity._pressureHasAltitude || CameraCaptureActivity._gpsHasSpeed))) {
                tempFile = new File(tempFileName);
                try {
                    FileOutputStream fos1 = new FileOutputStream(tempFile);
                    // Stores the camera JPEG byte for byte; the EXIF interface below then edits
                    // this copy in the cache directory.
                    fos1.write(data);
                    fos1.close();
                }
                catch (Exception e) {
                }

                // Maps the capture angle to the standard EXIF Orientation tag: 6 asks viewers to
                // rotate 90 degrees clockwise, 3 rotate 180, 8 rotate 270 clockwise, and 1 means
                // no rotation. The front camera swaps 6 and 8, matching the opposite canvas
                // rotation the overlay path uses. Example: degrees 270 on the back camera gives 8.
                int newOrientation = 1;
                boolean isFrontCamera = activityContext.isFrontCamera();
                if (degrees == 90) {
                    if (!isFrontCamera) {
                        newOrientation = 6;
                    } else {
                        newOrientation = 8; // front camera 6 => 8
                    }
                } else if (degrees == 180) {
                    newOrientation = 3;
                } else if (degrees == 270) {
                    if (!isFrontCamera) {
                        newOrientation = 8;
                    } else {
                        newOrientation = 6; // front camera 8 => 6
                    }
                } else if (degrees == 0) {
                    newOrientation = 1;
                }

                // Chooses the EXIF writer by API level: UTF8ExifInterface from Lollipop (API 21)
                // up, UTF8Lower21ExifInterface below. Both are used through TCExifInterface with
                // setAttribute followed by saveAttributes.
                TCExifInterface exifInterface;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    exifInterface = new UTF8ExifInterface(tempFileName);
                } else {
                    exifInterface = new UTF8Lower21ExifInterface(tempFileName);
                }
                // Orientation is the only attribute this path sets before saveAttributes writes
                // the temp file.
                exifInterface.setAttribute("Orientation", String.valueOf(newOrientation));
                exifInterface.saveAttributes();

                try {
                    // Replaces any file at fileName. If the move throws, the exception is ignored
                    // and the thumbnail is still decoded from fileName.
                    Files.move(Paths.get(tempFileName), Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (Exception e) {
                }

                // Decodes the thumbnail from the moved file at a requested 80 by 80; returning
                // here skips all of the overlay code below.
                thumbnail = ImageResizer.decodeSampledBitmapFromFile(fileName, 80, 80, null, activityContext);
                return null;
            }

            // ARGB_8888 and inMutable are needed because a Canvas is created on the decoded bitmap
            // and draws into its pixels directly. An immutable bitmap would make the Canvas
            // constructor throw.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            bpicture = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Metadata is read from the original bytes, not from the recompressed file. The
            // capture time, camera tags and EXIF thumbnail used below all come from the camera's
            // JPEG.
            Metadata metadata = JpegMetadataReader.readMetadata(new BufferedInputStream(new ByteArrayInputStream(data)));

            float textSize = activityContext.get_textSize();
            String textFont = activityContext.get_textFont();
            int textColor = activityContext.get_textColor();
            // This canvas draws straight into bpicture, and its width and height are the full
            // photo size that every overlay size below is scaled from.
            Canvas canvas = new Canvas(bpicture);
            // One Paint serves for measuring text, drawing text and drawing both the text block
            // bitmap and the logo.
            Paint paint = new Paint();

            // A font name other than empty or "Default font" is loaded through
            // MyTypefaceCreateFromFile. If that returns null, the paint keeps its default
            // typeface.
            if (!textFont.isEmpty() && !textFont.equalsIgnoreCase("Default font")) {
                Typeface tf = activityContext.MyTypefaceCreateFromFile(textFont);
                if (tf != null) {
                    paint.setTypeface(tf);
                }
            }
            else {
                paint.setTypeface(null);
            }
            paint.setAntiAlias(true);
            // Keeps only the RGB bits of the chosen color and ORs in s_textAlpha, so text
            // transparency comes from that static and never from textColor's own alpha byte.
            // Example: textColor 0xFF00FF00 with s_textAlpha 0x80000000 gives 0x8000FF00.
            paint.setColor((textColor & 0xffffff) | CameraCaptureActivity.s_textAlpha);

            String dateTimeString = "";
            Date date = time;
            ExifIFD0Directory directory = null;
            // The EXIF capture time replaces the passed-in time unless the format ends with "S".
            // If parsing fails, date keeps the passed-in time. directory is set whatever the
            // format, so DateTime, Make and Model are copied later.
            if (metadata != null) {
                directory = metadata.getDirectory(ExifIFD0Directory.class);
            }
            if ((metadata != null) && !(mtextFormat.endsWith("S"))) {
                String datetimestr = directory.getString(ExifIFD0Directory.TAG_DATETIME);
                // Parses in the default time zone, the same zone the formatters below use, so the
                // wall-clock digits of the EXIF string reappear unchanged in the overlay.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                try {
                    date = formatter.parse(datetimestr);
                }
                catch (Exception ex) {
                }
            }

            // sizes are relative to a 1280 pixel wide image
            int textSize1 = (int) (textSize * canvas.getWidth() / 1280.0f);
            // Example: textSize 40 on a 4000-pixel-wide photo gives 40 * 4000 / 1280 = 125 pixels
            // after the int cast truncates. textSize1 / 4 and textSize1 / 2 later give the line
            // gap and the block padding.
            paint.setTextSize(textSize1);
            // Shadow radius is 2/1280 of the width, and the x and y offsets are 1/1280 each. On a
            // 4000-wide photo that is a radius of 6.25 with offsets of 3.125 right and down, in
            // s_textShadowAlpha.
            paint.setShadowLayer(canvas.getWidth() * 2.0f / 1280.0f, canvas.getWidth() * 1.0f / 1280.0f, canvas.getWidth() * 1.0f / 1280.0f, CameraCaptureActivity.s_textShadowAlpha);

            // overlayText collects lines separated by "\n" in this order: the date (unless
            // s_timelocationabove is 1), GPS text, location, altitude, speed, custom text, and
            // then the date when s_timelocationabove is 1.
            String overlayText = "";
            if (!mtextFormat.equalsIgnoreCase("None") ) {
                // "systema;D;T" calls getDateTimeInstance with date style D and time style T,
                // using the java.text.DateFormat constants (0 FULL, 1 LONG, 2 MEDIUM, 3 SHORT) and
                // the default locale. Example: "systema;2;3" gives a medium date and a short time.
                if (mtextFormat.startsWith("systema")) {
                    String[] a = mtextFormat.split(";");
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    dateTimeString = dateFormat.format(date);
                }
                else if (mtextFormat.startsWith("systemd")) {
                    // "systemd;D" formats the date alone in style D, with no time part.
                    String[] a = mtextFormat.split(";");
                    DateFormat dateFormat = DateFormat.getDateInstance(Integer.parseInt(a[1]));
                    dateTimeString = dateFormat.format(date);
                }
                else if (mtextFormat.startsWith("systemt")) {
                    // "systemt;D;P" joins a style-D date and the time formatted by
                    // SimpleDateFormat pattern P with one space, as in "systemt;3;HH:mm".
                    String[] a = mtextFormat.split(";");
                    DateFormat dateFormat = DateFormat.getDateInstance(Integer.parseInt(a[1]));
                    SimpleDateFormat df = new SimpleDateFormat(a[2]);
                    dateTimeString = dateFormat.format(date) + " " + df.format(date);
                }
                else {
                    // Any other value is used directly as a SimpleDateFormat pattern, such as
                    // "yyyy-MM-dd HH:mm".
                    SimpleDateFormat sdf = new SimpleDateFormat(mtextFormat);
                    dateTimeString = sdf.format(date);
                }
            }

            // When s_timelocationabove equals 1, the date is held back and appended as the last
            // line further down; any other value makes it the first line.
            if (CameraCaptureActivity.s_timelocationabove != 1) {
                overlayText = dateTimeString;
            }

            // The field is read again here, so onPostExecute passes on the value that is drawn.
            _curLocation = activityContext.get_textLocation();
            // GPS text is also read again and goes in before the location line.
            _gpsLocation = activityContext.get_textGps();
            if ((_gpsLocation != null) && !_gpsLocation.isEmpty()) {
                if (!overlayText.isEmpty()) {
                    overlayText = overlayText + "\n" + _gpsLocation;
                }
                else {
                    overlayText = _gpsLocation;
                }
            }

            if ((_curLocation != null) && !_curLocation.isEmpty()) {
                if (!overlayText.isEmpty()) {
                    overlayText = overlayText + "\n" + _curLocation;
                }
                else {
                    overlayText = _curLocation;
                }
            }

            // Altitude prefers the GPS value and falls back to _altitudePressure only when GPS has
            // none. Each line is the label, a colon, the value and the unit, with no spaces
            // between them.
            if (CameraCaptureActivity.s_showAltandSpeed) {
                if (CameraCaptureActivity._gpsHasAltitude) {
                    if (overlayText.isEmpty())  {
                        overlayText = CameraCaptureActivity.s_string_altitude + ":" + CameraCaptureActivity._altitude + CameraCaptureActivity.s_string_altitude_unit;
                    }
                    else {
                        overlayText = overlayText + "\n" + CameraCaptureActivity.s_string_altitude + ":" + CameraCaptureActivity._altitude + CameraCaptureActivity.s_string_altitude_unit;
                    }
                }
                else if (CameraCaptureActivity._pressureHasAltitude) {
                    if (overlayText.isEmpty())  {
                        overlayText = CameraCaptureActivity.s_string_altitude + ":" + CameraCaptureActivity._altitudePressure + CameraCaptureActivity.s_string_altitude_unit;
                    }
                    else {
                        overlayText = overlayText + "\n" + CameraCaptureActivity.s_string_altitude + ":" + CameraCaptureActivity._altitudePressure + CameraCaptureActivity.s_string_altitude_unit;
                    }
                }
                // Speed is independent of altitude: it is added whenever _gpsHasSpeed is set,
                // below any altitude line.
                if (CameraCaptureActivity._gpsHasSpeed) {
                    if (overlayText.isEmpty()) {
                        overlayText = CameraCaptureActivity.s_string_speed + ":" + CameraCaptureActivity._speed + CameraCaptureActivity.s_string_speed_unit;
                    }
                    else {
                        overlayText = overlayText + "\n" + CameraCaptureActivity.s_string_speed + ":" + CameraCaptureActivity._speed + CameraCaptureActivity.s_string_speed_unit;
                    }
                }
            }

            // The same custom text is also written as the EXIF ImageDescription later, but only
            // when metadata was read.
            if ((CameraCaptureActivity.s_customText != null) && !CameraCaptureActivity.s_customText.isEmpty()) {
                if (overlayText.isEmpty()) {
                    overlayText = CameraCaptureActivity.s_customText;
                }
                else {
                    overlayText = overlayText + "\n" + CameraCaptureActivity.s_customText;
                }
            }

            // Appends the date as the bottom line. With format "None" the date is empty, and the
            // trailing "\n" this leaves is dropped by the split below, because String.split
            // discards trailing empty strings.
            if (CameraCaptureActivity.s_timelocationabove == 1) {
                if (overlayText.isEmpty()) {
                    overlayText = dateTimeString;
                    dateTimeString = "";
                }
                else {
                    overlayText = overlayText + "\n" + dateTimeString;
                    dateTimeString = "";
                }
            }

            // position sets both how lines are aligned inside the block and where the block goes
            // on the photo; the default logo position is also derived from it.
            int position = activityContext.get_textPosition();

            Rect tweetRect = new Rect();
            // Each line is inserted at index 0, reversing the order, because drawing starts at the
            // block's bottom baseline and moves upward. Example: "date\nplace" becomes ["place",
            // "date"], so place is drawn at the bottom with date above it. An empty overlayText
            // splits into one empty string.
            String[] linesArray = overlayText.split("\n");
            List<String> linesList = new ArrayList<String>();
            for (int i = 0; i < linesArray.length; ++i) {
                linesList.add(0, linesArray[i]);
            }

            linesArray = new String[linesList.size()];
            linesList.toArray(linesArray);

            // Measures each line with the configured paint. The block width is the widest line,
            // and the height is the sum of line heights plus textSize1 / 4 between neighbours.
            // Example: two 30-pixel lines with textSize1 40 give 30 + 10 + 30 = 70.
            int MaxWidth = 0;
            int totalHeight = 0;
            for (int i = 0; i < linesArray.length; ++i) {
                Rect bounds1 = new Rect();
                paint.getTextBounds(linesArray[i], 0, linesArray[i].length(), bounds1);
                MaxWidth = Math.max(MaxWidth, bounds1.width());
                totalHeight += bounds1.height();
                if (i > 0) {
                    totalHeight += textSize1 / 4;
                }
            }


            // Here tweetRect is the size of the text alone, before padding.
            tweetRect.left = 0;
            tweetRect.top = 0;
            tweetRect.right = MaxWidth;
            tweetRect.bottom = totalHeight;
            // Adds textSize1 / 2 to each dimension as padding, half of it on each side. With the
            // numbers above the bitmap is 90 pixels high.
            Bitmap bitmap1 = Bitmap.createBitmap(tweetRect.width() + textSize1 / 2, tweetRect.height() + textSize1 / 2, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(bitmap1);

            // bgA1, bgB1 and bgC1 take the red, green and blue bytes of s_backgroundColor, and
            // bgAlpha1 takes the top (alpha) byte of s_backgroundAlpha.
            int bgA1 = (CameraCaptureActivity.s_backgroundColor >> 16) & 0xFF;
            int bgB1 = (CameraCaptureActivity.s_backgroundColor >> 8) & 0xFF;
            int bgC1 = (CameraCaptureActivity.s_backgroundColor) & 0xFF;
            int bgAlpha1 = CameraCaptureActivity.s_backgroundAlpha >> 24 & 0xFF;

            // Scales each channel by alpha / 256. Example: 0xFF8040 with alpha 0x80 gives 127, 64
            // and 32.
            bgA1 = (bgA1 * bgAlpha1 >> 8) & 0xFF;
            bgB1 = (bgB1 * bgAlpha1 >> 8) & 0xFF;
            bgC1 = (bgC1 * bgAlpha1 >> 8) & 0xFF;

            // Repacks the scaled channels as 0xRRGGBB, and the next step ORs s_backgroundAlpha
            // back in. With s_backgroundAlpha equal to 0x80000000 the example becomes 0x807F4020.
            bgA1 = ((bgA1 << 16) | (bgB1 << 8) | bgC1) & 0xffffff;

            bgA1 = CameraCaptureActivity.s_backgroundAlpha | bgA1;

            // Fills the whole bitmap, so the background extends textSize1 / 4 past the text on
            // every side.
            bitmap1.eraseColor(bgA1);

            float xMargin = 0.0f;
            // yMargin first holds half the vertical padding and is then turned into the baseline
            // of the bottom line: 90 - (90 - 70) / 2 = 80 in the example. xMargin is half the
            // horizontal padding.
            float yMargin = (bitmap1.getHeight() - tweetRect.height()) / 2;

            xMargin = (bitmap1.getWidth() - tweetRect.width()) / 2;
            yMargin = bitmap1.getHeight() - yMargin;

            for (int i = 0; i < linesArray.length; ++i) {

                Rect bounds1 = new Rect();
                paint.getTextBounds(linesArray[i], 0, linesArray[i].length(), bounds1);
                float x1 = 0.0f, y1 = 0.0f;
                // Aligns each line within the block: positions 0 and 3 align it right, 1, 4 and 6
                // center it, and every other value aligns it left. xMargin then offsets past the
                // padding.
                if ((position == 0) || (position == 3)) {
                    x1 = (tweetRect.width() - bounds1.width()) + xMargin;
                }
                else if ((position == 1) || (position == 4) || (position == 6)) {
                    x1 = ((tweetRect.width() - bounds1.width()) / 2) + xMargin;
                }
                else {
                    x1 = xMargin;
                }

                // yMargin is the baseline. The step below moves up by this line's measured height
                // plus the textSize1 / 4 gap, matching how totalHeight was summed.
                canvas1.drawText(linesArray[i], x1, yMargin, paint);
                yMargin = yMargin - bounds1.height() - (textSize1 / 4);
            }

            // From here tweetRect is the size of the padded text bitmap, and every placement
            // formula below uses it.
            tweetRect.left = 0;
            tweetRect.top = 0;
            tweetRect.right = bitmap1.getWidth();
            tweetRect.bottom = bitmap1.getHeight();

            // No rotation here; paddingRight serves as the left x and paddingTop as the top y.
            // Position 0 puts the block flush right and bottom, 1 bottom-centered, 2 bottom-left,
            // 3 top-right, 4 top-centered and 6 centered. Any other value leaves it at (0, 0).
            if (degrees == 0) {
                float paddingLeft = 0.0f;
                float paddingBottom = 0.0f;
                float paddingRight = 0.0f;
                float paddingTop = 0.0f;
                if (position == 0) {
                    paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                    paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                }
                else if (position == 1) {
                    paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                    paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                }
                else if (position == 2) {
                    paddingTop = canvas.getHeight() - tweetRect.height() - paddingTop;
                }
                else if (position == 3) {
                    paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                }
                else if (position == 4) {
                    paddingTop = 0;
                    paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                }
                else if (position == 6) {
                    paddingTop = canvas.getHeight()/2 - tweetRect.height()/2;
                    paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                }

                // Drawing with the text paint applies its alpha, set from s_textAlpha, to the
                // whole block bitmap, background included.
                canvas.drawBitmap(bitmap1, paddingRight,paddingTop,paint);
            } else if (degrees == 90) {
                // Rotates the canvas about its center so the text comes out upright once a viewer
                // applies Orientation 6 (back camera, -90 here) or 8 (front camera, +90). The
                // save/restore pair limits the rotation to this block.
                canvas.save();
                if (!activityContext.isFrontCamera()) {
                    canvas.rotate(-90, canvas.getWidth()/2, canvas.getHeight()/2);
                }
                else {
                    canvas.rotate(90, canvas.getWidth()/2, canvas.getHeight()/2);
                }

                // In the rotated frame the photo covers x from W/2 - H/2 to W/2 + H/2 and y from
                // H/2 - W/2 to H/2 + W/2, so each formula shifts by W/2 - H/2. Example: W 4000, H
                // 3000, a 400 by 100 block at position 0 gets left 4000 - 400 - 500 = 3100 and top
                // 3000 - 100 + 500 = 3400. Its right and bottom edges land at 3500, the edges of
                // that area.
                float paddingLeft = 0.0f;
                float paddingBottom = 0.0f;
                float paddingTop = 0.0f;
                float value = 0.0f;
                paddingLeft = 0.0f;
                paddingBottom = 0.0f;
                // Positions 3, 4 and 5 start value at 0 and subtract the shift, reaching the top
                // edge, which is -500 in the example. Positions 2 and 5 put the left edge at W/2 -
                // H/2, which is 500. Position 6 centers the block on both axes.
                if (position == 0) {
                    paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                    value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                    value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 1) {
                    paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                    value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                    value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 2) {
                    paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                    value = (canvas.getHeight() - tweetRect.height() - paddingBottom);
                    value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 3) {
                    paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                    value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 4) {
                    paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                    value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 5) {
                    paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                    value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 6) {
                    paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                    value = canvas.getHeight()/2 - tweetRect.height()/2;
                }

                // When W exceeds s_instagramRatio * H, the block is pulled inward vertically by (W
                // - H * ratio) / 2. It moves up for positions 0, 1 and 2 and down for 3, 4 and 5,
                // while 6 is unchanged. With a ratio of 1 and the example this is 500 pixels, so a
                // bottom edge moves from 3500 to 3000. Only the 90 and 270 cases apply this.
                float MAGIC_MARGIN = 0.0f;
                float W = canvas.getWidth();
                float H = canvas.getHeight();
                if (W > CameraCaptureActivity.s_instagramRatio*H) {
                    if (position == 0) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value -= MAGIC_MARGIN;
                    } else if (position == 2) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value -= MAGIC_MARGIN;
                    } else if (position == 3) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value += MAGIC_MARGIN;
                    } else if (position == 4) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value += MAGIC_MARGIN;
                    } else if (position == 5) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value += MAGIC_MARGIN;
                    } else if (position == 1) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value -= MAGIC_MARGIN;
                    }
                }

                // restore undoes the rotation, so the logo code below starts from an unrotated
                // canvas.
                canvas.drawBitmap(bitmap1, paddingLeft,value,paint);
                canvas.restore();

            } else if (degrees == 180) {
                // A half turn about the center maps the canvas onto itself, so the formulas of the
                // 0 case apply unchanged. The block then reads upright once a viewer applies
                // Orientation 3.
                canvas.save();
                canvas.rotate(180, canvas.getWidth()/2, canvas.getHeight()/2);
                float paddingLeft = 0.0f;
                float paddingBottom = 0.0f;
                float paddingRight = 0.0f;
                float paddingTop = 0.0f;
                if (position == 0) {
                    paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                    paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                }
                else if (position == 1) {
                    paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                    paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                }
                else if (position == 2) {
                    paddingTop = canvas.getHeight() - tweetRect.height() - paddingTop;
                }
                else if (position == 3) {
                    paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                }
                else if (position == 4) {
                    paddingTop = 0;
                    paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                }
                else if (position == 6) {
                    paddingTop = canvas.getHeight()/2 - tweetRect.height()/2;
                    paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                }
                canvas.drawBitmap(bitmap1, paddingRight,paddingTop,paint);
                canvas.restore();
            } else if (degrees == 270) {
                // Mirrors the 90 case with the opposite rotations (+90 for the back camera, -90
                // for the front), paired with Orientation 8 and 6. The placement and
                // s_instagramRatio formulas are the same as in the 90 case.
                canvas.save();
                if (!activityContext.isFrontCamera()) {
                    canvas.rotate(90, canvas.getWidth()/2, canvas.getHeight()/2);
                }
                else {
                    canvas.rotate(-90, canvas.getWidth()/2, canvas.getHeight()/2);
                }

                float paddingLeft = 0.0f;
                float paddingBottom = 0.0f;
                float paddingTop = 0.0f;
                float value = 0.0f;
                paddingLeft = 0.0f;
                paddingBottom = 0.0f;
                if (position == 0) {
                    paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                    value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                    value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 1) {
                    paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                    value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                    value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 2) {
                    paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                    value = (canvas.getHeight() - tweetRect.height() - paddingBottom);
                    value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 3) {
                    paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                    value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 4) {
                    paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                    value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 5) {
                    paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                    value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                }
                else if (position == 6) {
                    paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                    value = canvas.getHeight()/2 - tweetRect.height()/2;
                }

                float MAGIC_MARGIN = 0.0f;
                float W = canvas.getWidth();
                float H = canvas.getHeight();
                if (W > CameraCaptureActivity.s_instagramRatio*H) {
                    if (position == 0) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value -= MAGIC_MARGIN;
                    } else if (position == 2) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value -= MAGIC_MARGIN;
                    } else if (position == 3) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value += MAGIC_MARGIN;
                    } else if (position == 4) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value += MAGIC_MARGIN;
                    } else if (position == 5) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value += MAGIC_MARGIN;
                    } else if (position == 1) {
                        MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                        value -= MAGIC_MARGIN;
                    }
                }
                canvas.drawBitmap(bitmap1, paddingLeft,value,paint);
                canvas.restore();
            }

            // The block is already drawn onto the photo; recycle releases its pixel memory right
            // away rather than waiting for garbage collection.
            bitmap1.recycle();

            // Any exception in the logo code is caught here, so a failing logo skips only the logo
            // and the photo is still saved with its text.
            try {
                Bitmap selBitmap = CameraCaptureActivity.g_selectedLogoImage;
                if (selBitmap != null) {
                    Rect rect = new Rect(0, 0, selBitmap.getWidth(), selBitmap.getHeight());
                    // The logo box is s_watermarkSize * 0.15 of each canvas dimension. With a size
                    // of 1 on a 4000 by 3000 canvas, h is 450 and w is 600.
                    float scale = CameraCaptureActivity.s_watermarkSize * 0.15f;
                    int h = (int) (canvas.getHeight() * scale);
                    int w = (int) (scale * canvas.getWidth());

                    int w1 = selBitmap.getWidth();
                    int h1 = selBitmap.getHeight();
                    // Fits the logo's aspect ratio by comparing cross products, with the width
                    // stored in h and the height in w (see tweetRect below). Example: a 200 by 100
                    // logo gives 120000 > 45000, so w = 45000 / 200 = 225 and the destination is
                    // 450 by 225. A 100 by 200 logo takes the else branch, h = 60000 / 200 = 300,
                    // giving 300 by 600.
                    int wh = w1 * w;
                    int hh = h1 * h;
                    if (wh > hh) {
                        w = hh / w1;
                    } else {
                        h = wh / h1;
                    }

                    int position2 = activityContext.get_logoPosition();
                    // A negative logo position means automatic placement. When the text block is
                    // at position 0, 1 or 2 (the bottom row in the unrotated layout) the logo
                    // takes 3, flush right at the top. Otherwise it takes 0, flush right at the
                    // bottom.
                    if (position2 < 0) {
                        if ((position == 2) || (position == 0) || (position == 1)) {
                            position2 = 3;
                        } else {
                            position2 = 0;
                        }
                    }

                    // Reuses tweetRect for the logo: its width becomes h and its height w,
                    // matching the fitted values above.
                    tweetRect.right = h;
                    tweetRect.bottom = w;
                    // The four logo cases repeat the text block's placement formulas with
                    // position2 and the logo size. They draw through a destination Rect so the
                    // whole logo is scaled into it, and the 90 and 270 cases also apply the
                    // s_instagramRatio shift.
                    if (degrees == 0) {
                        float paddingLeft = 0.0f;
                        float paddingBottom = 0.0f;
                        float paddingRight = 0.0f;
                        float paddingTop = 0.0f;
                        if (position2 == 0) {
                            paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                            paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                        }
                        else if (position2 == 1) {
                            paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                            paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                        }
                        else if (position2 == 2) {
                            paddingTop = canvas.getHeight() - tweetRect.height() - paddingTop;
                        }
                        else if (position2 == 3) {
                            paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                        }
                        else if (position2 == 4) {
                            paddingTop = 0;
                            paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                        }
                        else if (position2 == 6) {
                            paddingTop = canvas.getHeight()/2 - tweetRect.height()/2;
                            paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                        }

                        // Truncates the float offsets to ints for the Rect; drawBitmap then scales
                        // the full source rect of the logo into destRect.
                        Rect destRect = new Rect();
                        destRect.left = (int) paddingRight;
                        destRect.right = (int) (paddingRight + tweetRect.width());
                        destRect.top  = (int) (paddingTop);
                        destRect.bottom = (int) (paddingTop  + tweetRect.height());
                        canvas.drawBitmap(selBitmap, rect, destRect,paint);

                    } else if (degrees == 90) {
                        // Same rotation as the text block, so the logo is upright once a viewer
                        // applies Orientation 6 or 8.
                        canvas.save();
                        if (!activityContext.isFrontCamera()) {
                            canvas.rotate(-90, canvas.getWidth()/2, canvas.getHeight()/2);
                        }
                        else {
                            canvas.rotate(90, canvas.getWidth()/2, canvas.getHeight()/2);
                        }

                        float paddingLeft = 0.0f;
                        float paddingBottom = 0.0f;
                        float paddingTop = 0.0f;
                        float value = 0.0f;
                        paddingLeft = 0.0f;
                        paddingBottom = 0.0f;
                        if (position2 == 0) {
                            paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                            value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                            value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 1) {
                            paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                            value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                            value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 2) {
                            paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                            value = (canvas.getHeight() - tweetRect.height() - paddingBottom);
                            value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 3) {
                            paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                            value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 4) {
                            paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                            value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 5) {
                            paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                            value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 6) {
                            paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                            value = canvas.getHeight()/2 - tweetRect.height()/2;
                        }

                        float MAGIC_MARGIN = 0.0f;
                        float W = canvas.getWidth();
                        float H = canvas.getHeight();
                        if (W > CameraCaptureActivity.s_instagramRatio*H) {
                            if (position2 == 0) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value -= MAGIC_MARGIN;
                            } else if (position2 == 2) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value -= MAGIC_MARGIN;
                            } else if (position2 == 3) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value += MAGIC_MARGIN;
                            } else if (position2 == 4) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value += MAGIC_MARGIN;
                            } else if (position2 == 5) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value += MAGIC_MARGIN;
                            } else if (position2 == 1) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value -= MAGIC_MARGIN;
                            }
                        }

                        // value is the top edge in the rotated frame and paddingLeft the left
                        // edge, as for the text block.
                        Rect destRect = new Rect();
                        destRect.left = (int) paddingLeft;
                        destRect.right = (int) (paddingLeft + tweetRect.width());
                        destRect.top = (int) (value);
                        destRect.bottom = (int) (value + tweetRect.height());
                        canvas.drawBitmap(selBitmap, rect, destRect,paint);
                        canvas.restore();
                    }
                    else if (degrees == 180) {
                        // Half-turn case for the logo, using the unrotated formulas inside a
                        // 180-degree rotation.
                        canvas.save();
                        canvas.rotate(180, canvas.getWidth()/2, canvas.getHeight()/2);
                        float paddingLeft = 0.0f;
                        float paddingBottom = 0.0f;
                        float paddingRight = 0.0f;
                        float paddingTop = 0.0f;
                        if (position2 == 0) {
                            paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                            paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                        }
                        else if (position2 == 1) {
                            paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                            paddingTop = canvas.getHeight() - tweetRect.height() - paddingBottom;
                        }
                        else if (position2 == 2) {
                            paddingTop = canvas.getHeight() - tweetRect.height() - paddingTop;
                        }
                        else if (position2 == 3) {
                            paddingRight = canvas.getWidth() - tweetRect.width() - paddingLeft;
                        }
                        else if (position2 == 4) {
                            paddingTop = 0;
                            paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                        }
                        else if (position2 == 6) {
                            paddingTop = canvas.getHeight()/2 - tweetRect.height()/2;
                            paddingRight = canvas.getWidth()/2 - tweetRect.width()/2;
                        }

                        Rect destRect = new Rect();
                        destRect.left = (int) paddingRight;
                        destRect.right = (int) (paddingRight + tweetRect.width());
                        destRect.top  = (int) (paddingTop);
                        destRect.bottom = (int) (paddingTop  + tweetRect.height());
                        canvas.drawBitmap(selBitmap, rect, destRect,paint);
                        canvas.restore();
                    }
                    else if (degrees == 270) {
                        // Logo case for 270 degrees, with the same rotations and shifts as the
                        // text block's 270 case.
                        canvas.save();
                        if (!activityContext.isFrontCamera()) {
                            canvas.rotate(90, canvas.getWidth()/2, canvas.getHeight()/2);
                        }
                        else {
                            canvas.rotate(-90, canvas.getWidth()/2, canvas.getHeight()/2);
                        }
                        float paddingLeft = 0.0f;
                        float paddingBottom = 0.0f;
                        float paddingTop = 0.0f;
                        float value = 0.0f;
                        paddingLeft = 0.0f;
                        paddingBottom = 0.0f;
                        if (position2 == 0) {
                            paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                            value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                            value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 1) {
                            paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                            value = canvas.getHeight() - tweetRect.height() - paddingBottom;
                            value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 2) {
                            paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                            value = (canvas.getHeight() - tweetRect.height() - paddingBottom);
                            value+= (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 3) {
                            paddingLeft = canvas.getWidth() - tweetRect.width() - paddingLeft - (canvas.getWidth()/2 - canvas.getHeight()/2);
                            value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 4) {
                            paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                            value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 5) {
                            paddingLeft = canvas.getWidth()/2 + paddingTop - canvas.getHeight()/2;
                            value = value - (canvas.getWidth()/2 - canvas.getHeight()/2);
                        }
                        else if (position2 == 6) {
                            paddingLeft = canvas.getWidth()/2 - tweetRect.width()/2;
                            value = canvas.getHeight()/2 - tweetRect.height()/2;
                        }

                        float MAGIC_MARGIN = 0.0f;
                        float W = canvas.getWidth();
                        float H = canvas.getHeight();
                        if (W > CameraCaptureActivity.s_instagramRatio*H) {
                            if (position2 == 0) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value -= MAGIC_MARGIN;
                            } else if (position2 == 2) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value -= MAGIC_MARGIN;
                            } else if (position2 == 3) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value += MAGIC_MARGIN;
                            } else if (position2 == 4) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value += MAGIC_MARGIN;
                            } else if (position2 == 5) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value += MAGIC_MARGIN;
                            } else if (position2 == 1) {
                                MAGIC_MARGIN = (W - H * CameraCaptureActivity.s_instagramRatio) / 2.f;
                                value -= MAGIC_MARGIN;
                            }
                        }

                        Rect destRect = new Rect();
                        destRect.left = (int) paddingLeft;
                        destRect.right = (int) (paddingLeft + tweetRect.width());
                        destRect.top = (int) (value);
                        destRect.bottom = (int) (value + tweetRect.height());
                        canvas.drawBitmap(selBitmap, rect, destRect,paint);
                        canvas.restore();
                    }
                }
            }
            catch (Exception ex) {
            }

            // Encodes the drawn bitmap at JPEG quality 90 into the temp file, replacing the camera
            // bytes entirely. Bitmap.compress writes no EXIF, so each tag below is set explicitly
            // on the new file.
            dataOutputStream = new FileOutputStream(tempFileName);
            bpicture.compress(Bitmap.CompressFormat.JPEG, 90, dataOutputStream);
            dataOutputStream.flush();
            dataOutputStream.close();
            // bpicture is not read again after encoding, so its large pixel buffer is released
            // here.
            bpicture.recycle();

            // Same API-level choice of EXIF writer as the plain path, now opened on the
            // recompressed temp file.
            TCExifInterface exifInterface;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                exifInterface = new UTF8ExifInterface(tempFileName);
            } else {
                exifInterface = new UTF8Lower21ExifInterface(tempFileName);
            }

            // GPS tags come from the static CameraCaptureActivity.s_location, not from the text
            // shown on the photo. GPS.convert gives the unsigned value, and the Ref tags carry the
            // hemisphere.
            Location spLocation = CameraCaptureActivity.s_location;
            if (spLocation != null) {
                exifInterface.setAttribute("GPSLatitude", GPS.convert(spLocation.getLatitude()));
                exifInterface.setAttribute("GPSLatitudeRef", GPS.latitudeRef(spLocation.getLatitude()));
                exifInterface.setAttribute("GPSLongitude", GPS.convert(spLocation.getLongitude()));
                exifInterface.setAttribute("GPSLongitudeRef", GPS.longitudeRef(spLocation.getLongitude()));
            }
            // Software is set on every save that goes through this path.
            exifInterface.setAttribute("Software", "In Timestamp Camera");

            // Every copied tag comes from the camera's metadata; with metadata null, only the GPS,
            // Software and Orientation tags are set.
            if ((metadata != null)) {
                if (directory != null) {
                    // getObject returns the stored value or null. A null skips the tag, so the
                    // text "null" is never written.
                    Object datetimestr1 = directory.getObject(ExifIFD0Directory.TAG_DATETIME);
                    Object make1 = directory.getObject(ExifIFD0Directory.TAG_MAKE);
                    Object model1 = directory.getObject(ExifIFD0Directory.TAG_MODEL);
                    if (datetimestr1 != null) {
                        exifInterface.setAttribute("DateTime", String.valueOf(datetimestr1));
                    }
                    if (make1 != null) {
                        exifInterface.setAttribute("Make", String.valueOf(make1));
                    }
                    if (model1 != null) {
                        exifInterface.setAttribute("Model", String.valueOf(model1));
                    }
                }

                ExifSubIFDDirectory exifSubIFDDirectory = metadata.getDirectory(ExifSubIFDDirectory.class);
                if (exifSubIFDDirectory != null) {
                    Object f = exifSubIFDDirectory.getObject(ExifSubIFDDirectory.TAG_FLASH);
                    // Exposure time and f-number are read as Rational and written as their float
                    // value. For example, 1/125 becomes "0.008" and 28/10 becomes "2.8".
                    Rational exposureTime = exifSubIFDDirectory.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
                    Object iso = exifSubIFDDirectory.getObject(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
                    Rational ap = exifSubIFDDirectory.getRational(ExifSubIFDDirectory.TAG_FNUMBER);
                    Object focalLength = exifSubIFDDirectory.getObject(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
                    // The remaining tags are copied as String.valueOf of whatever object the
                    // metadata reader stored.
                    Object wb = exifSubIFDDirectory.getObject(ExifSubIFDDirectory.TAG_WHITE_BALANCE_MODE);
                    Object metering = exifSubIFDDirectory.getObject(ExifSubIFDDirectory.TAG_METERING_MODE);
                    Object exposureProgram = exifSubIFDDirectory.getObject( ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM);
                    Object light = exifSubIFDDirectory.getObject(ExifSubIFDDirectory.TAG_LIGHT_SOURCE);
                    Object dt = exifSubIFDDirectory.getObject( ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                    Object dt1 = exifSubIFDDirectory.getObject( ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED);
                    if (f != null) {
                        exifInterface.setAttribute("Flash", String.valueOf(f));
                    }
                    if (exposureTime != null) {
                        exifInterface.setAttribute("ExposureTime", String.valueOf(exposureTime.floatValue()));
                    }
                    if (ap != null) {
                        exifInterface.setAttribute("FNumber", String.valueOf(ap.floatValue()));
                    }
                    if (iso != null) {
                        exifInterface.setAttribute("ISOSpeedRatings", String.valueOf(iso));
                    }
                    if (wb != null) {
                        exifInterface.setAttribute("WhiteBalance", String.valueOf(wb));
                    }
                    if (focalLength != null) {
                        exifInterface.setAttribute("FocalLength", String.valueOf(focalLength));
                    }
                    if (metering != null) {
                        exifInterface.setAttribute("MeteringMode", String.valueOf(metering));
                    }
                    if (exposureProgram != null) {
                        exifInterface.setAttribute("ExposureProgram", String.valueOf(exposureProgram));
                    }
                    if (light != null) {
                        exifInterface.setAttribute("LightSource", String.valueOf(light));
                    }
                    if (dt != null) {
                        exifInterface.setAttribute("DateTimeOriginal", String.valueOf(dt));
                    }
                    if (dt1 != null) {
                        exifInterface.setAttribute("DateTimeDigitized", String.valueOf(dt1));
                    }
                }

                // ImageWidth and ImageLength come from the original JPEG's frame. Decoding without
                // sampling and re-encoding keeps the same pixel size, so they describe the new
                // file too.
                JpegDirectory jpegDirectory = metadata.getDirectory(JpegDirectory.class);
                if (jpegDirectory != null) {
                    Object width1 = jpegDirectory.getObject(JpegDirectory.TAG_IMAGE_WIDTH);
                    Object height1 = jpegDirectory.getObject(JpegDirectory.TAG_IMAGE_HEIGHT);
                    if (width1 != null) {
                        exifInterface.setAttribute("ImageWidth", String.valueOf(width1));
                    }
                    if (height1 != null) {
                        exifInterface.setAttribute("ImageLength", String.valueOf(height1));
                    }
                }

                // The custom text drawn on the photo is also stored as ImageDescription, but only
                // inside the metadata check.
                if ((CameraCaptureActivity.s_customText != null) && !CameraCaptureActivity.s_customText.isEmpty()) {
                    exifInterface.setAttribute("ImageDescription", CameraCaptureActivity.s_customText);
                }
            }


            // Same angle-to-Orientation mapping as the plain path. It has to agree with the canvas
            // rotations above, or the drawn text ends up sideways once a viewer rotates the image.
            int newOrientation = 1;
            boolean isFrontCamera = activityContext.isFrontCamera();
            if (degrees == 90) {
                if (!isFrontCamera) {
                    newOrientation = 6;
                } else {
                    newOrientation = 8; // front camera 6 => 8
                }
            } else if (degrees == 180) {
                newOrientation = 3;
            } else if (degrees == 270) {
                if (!isFrontCamera) {
                    newOrientation = 8;
                } else {
                    newOrientation = 6; // front camera 8 => 6
                }
            } else if (degrees == 0) {
                newOrientation = 1;
            }

            exifInterface.setAttribute("Orientation", String.valueOf(newOrientation));
            // saveAttributes writes the temp file before the move, so the file that lands at
            // fileName already carries these tags.
            exifInterface.saveAttributes();

            try {
                // Same replacing move as the plain path; if it throws, the exception is ignored
                // and the thumbnail step still runs.
                Files.move(Paths.get(tempFileName), Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (Exception e) {
            }

            // The thumbnail comes from the original camera JPEG's embedded EXIF thumbnail, so it
            // shows the photo without overlays. It is rotated to match newOrientation, with
            // filtering: 90 degrees for 6, 180 for 3 and 270 for 8.
            ExifThumbnailDirectory thumbnailDirectory = metadata.getDirectory(ExifThumbnailDirectory.class);
            if (thumbnailDirectory != null && thumbnailDirectory.hasThumbnailData()) {
                thumbnail = BitmapFactory.decodeByteArray(thumbnailDirectory.getThumbnailData(), 0, thumbnailDirectory.getThumbnailData().length);
                // If decoding gives null or the rotation throws, the catch leaves thumbnail as it
                // was. A null decode therefore falls through to the file-based fallback below.
                try {
                    Matrix matrix = new Matrix();
                    if (newOrientation == 6) {
                        matrix.postRotate(90);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    } else if (newOrientation == 3) {
                        matrix.postRotate(180);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    } else if (newOrientation == 8) {
                        matrix.postRotate(270);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    }
                }
                catch (Exception e) {
                }
            }
            else {
                System.out.println( "No thumbnail data exists in this image");
            }

            // Fallback when the image has no usable embedded thumbnail: the saved file is decoded
            // at a requested 80 by 80.
            if (thumbnail == null)  {
                thumbnail = ImageResizer.decodeSampledBitmapFromFile(fileName, 80, 80, null, activityContext);
            }
        }
        catch (Exception ex) {
            // Any escaping exception is printed here and the method still returns null, so
            // onPostExecute runs with whatever thumbnail and _curLocation were set, possibly null.
            ex.printStackTrace();
        }

		return null;
	}

    /**
     * Static helpers that turn a signed decimal coordinate into the EXIF rational text and the
     * hemisphere reference used by doInBackground.
     */
    public static class GPS
    {
        /**
         * One builder is shared by all calls and reset on each one. convert is synchronized on the
         * GPS class, so concurrent saves cannot interleave their writes into it.
         */
        private static StringBuilder sb = new StringBuilder(20);

        /**
         * Converts a latitude/longitude value to an EXIF degrees/minutes/seconds rational string.
         */
        public static final synchronized String convert(double latLong) {
            // 37.7749 gives 37 degrees, 46 minutes and about 29.64 seconds, written as
            // "37/1,46/1,29640/1000,".
            latLong = Math.abs(latLong);
            // Casting to int after Math.abs takes the whole degrees. The sign is already gone, so
            // latitudeRef and longitudeRef carry it.
            int degrees = (int) latLong;
            latLong *= 60;
            // Multiplying by 60 and subtracting degrees * 60 leaves the fractional minutes, and
            // the same step repeated gives seconds. Example: 0.7749 * 60 = 46.494 gives 46
            // minutes, and 0.494 * 60 = 29.64 seconds.
            latLong -= (degrees * 60.0d);
            int minutes = (int) latLong;
            latLong *= 60;
            latLong -= (minutes * 60.0d);
            // Seconds keep three decimals, rounded, as thousandths in the /1000 rational.
            int seconds = (int) Math.round(latLong*1000.0d);

            // setLength(0) clears the previous result; toString returns a new String, so the
            // builder can be reused on the next call.
            sb.setLength(0);
            sb.append(degrees);
            sb.append("/1,");
            sb.append(minutes);
            sb.append("/1,");
            sb.append(seconds);
            sb.append("/1000,");
            return sb.toString();
        }

        /**
         * Returns the latitude reference, for a given latitude.
         */
        public static String latitudeRef(double latitude)
        {
            // Zero counts as north; only strictly negative latitudes, such as -33.9, give "S".
            return latitude < 0 ? "S" : "N";
        }

        /**
         * Returns the longitude reference, for a given longitude.
         */
        public static String longitudeRef(double longitude)
        {
            // Zero counts as east; only strictly negative longitudes, such as -122.4, give "W".
            return longitude < 0 ? "W" : "E";
        }

    }

    /**
     * Timestamp down to milliseconds in the default time zone, used as the temp file name in the
     * cache directory. Two calls within the same millisecond return the same name.
     */
    public static String date_time_string() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        return dateFormat.format(new Date());
    }

	/**
	 * Adds nothing to AsyncTask's default behavior; no state is set up before doInBackground.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs on the UI thread after doInBackground, whichever path it took and whether or not it
	 * failed. It asks the media scanner to index fileName, with an empty completion callback, and
	 * then calls afterPhotoSaved. Any exception from either call is swallowed.
	 */
	@Override
	protected void onPostExecute(String unused) {
        try {
            // scanFile returns without waiting for the scan, so afterPhotoSaved runs before the
            // scan completes.
            MediaScannerConnection.scanFile(activityContext,
                    new String[]{fileName}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            // _curLocation is the location text drawn on the picture, empty when none was.
            activityContext.afterPhotoSaved(fileName, thumbnail, time, _curLocation);
        }
        catch (Exception ex)  {

        }
	}
}
