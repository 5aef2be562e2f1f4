/*
 * Decodes an image file into a Bitmap that is scaled down while decoding. A bounds-only pass reads
 * the dimensions, computeSampleSize turns them into a subsampling factor, and a second pass
 * decodes with that factor.
 */
package app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoader {

    public static final BitmapLoader INSTANCE = new BitmapLoader();

    private BitmapLoader() {
        super();
    }

    /**
     * Example with a 4000x3000 image and a 720x1080 request: heightRatio = round(3000/1080) = 3
     * and widthRatio = round(4000/720) = 6, so 3 is taken; 12,000,000 / 9 = 1,333,333 pixels is
     * under the cap of 1,555,200, so 3 is returned.
     */
    private final int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int sampleSize;
        if (outHeight <= reqHeight && outWidth <= reqWidth) {
            sampleSize = 1;
        } else {
            int heightRatio = Math.round(((float)outHeight) / (reqHeight));
            int widthRatio = Math.round(((float)outWidth) / (reqWidth));
            sampleSize = ((heightRatio < widthRatio) ? (heightRatio) : widthRatio);
        }
        float totalPixels = (float) outWidth * outHeight;

        // Grow the sample size until the decoded image holds at most twice the requested pixel count.
        for (float totalReqPixelsCap = reqWidth * reqHeight * 2.0F; (totalPixels / (sampleSize * sampleSize)) > totalReqPixelsCap; sampleSize++) {
        }
        return sampleSize;
    }

    public static final Bitmap decodeSampled(String filePath, int reqWidth, int reqHeight) {



        // If either dimension is 0, both are replaced by 720x1080, which keeps computeSampleSize
        // from dividing by a zero request.
        if((reqWidth == 0) || (reqHeight == 0)){

            reqWidth = 720;
            reqHeight = 1080;

        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels; the flag must be cleared before the second call or no bitmap comes back.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = INSTANCE.computeSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Returns null if the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);


        return bitmap;
    }
}
