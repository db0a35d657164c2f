/*
 * Builds a chooser that offers both gallery picking and camera capture, then turns the activity
 * result into a scaled, upright Bitmap. getPickImageIntent points the camera at one fixed temp
 * file in the external cache directory, shared through a FileProvider URI, and getImageFromResult
 * later reopens that same file through getTempFile, so the two calls must use the same file name.
 * Decoding goes through getImageResized, which calls decodeBitmap with ever smaller sample sizes
 * until the width reaches minWidthQuality. The result is then rotated by an angle read from EXIF
 * for camera shots or from the MediaStore orientation column for gallery images.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private static final String TAG = "ImagePicker";

    private static final int DEFAULT_MIN_WIDTH_QUALITY = 400;
    private static final String TEMP_IMAGE_NAME = "tempImage";

    /**
     * Public and static, so one value applies to every caller. It is the width, in pixels, below
     * which getImageResized retries with a finer sample size.
     */
    public static int minWidthQuality = DEFAULT_MIN_WIDTH_QUALITY;

    /**
     * Returns null when no installed activity handles either the pick or the capture intent.
     * Otherwise the chooser's main target is the last targeted intent in the list, and every other
     * target goes into EXTRA_INITIAL_INTENTS.
     */
    public static Intent getPickImageIntent(Context context) {
        Intent chooserIntent = null;
        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);

        // The camera app writes its output to this content URI, and getImageFromResult reads the
        // same file back, so each new capture overwrites the previous one.
        Uri temp = FileProvider.getUriForFile(context,
                "fr.quamedex.patv_presenceverte",
                getTempFile(context));
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, temp);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // we have to grant URI permission to all applications with takePhotoIntent
            List<ResolveInfo> resInfoList =
                    context.getPackageManager().queryIntentActivities(takePhotoIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, temp, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.grantUriPermission(packageName, temp, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        // Pick targets are appended first and camera targets after them, so the entry removed
        // below is the last camera app whenever one resolves.
        intentList = addIntentsToList(context, intentList, pickIntent);
        intentList = addIntentsToList(context, intentList, takePhotoIntent);

        if (intentList.size() > 0) {
            // Removing the main target from the list keeps it from appearing twice in the chooser.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                    context.getString(R.string.sendAPhoto));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }

        return chooserIntent;
    }

    /**
     * Appends to the list it is given and returns that same list. Each copy keeps the original's
     * extras and flags, including EXTRA_OUTPUT, and is pinned to one package, so every app gets
     * its own entry.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
            Log.d(TAG, "Intent: " + intent.getAction() + " package: " + packageName);
        }
        return list;
    }

    /**
     * Returns null when resultCode is not RESULT_OK or when decoding fails. The source counts as
     * the camera unless a returned data URI exists that does not contain the temp file path, so a
     * null intent or null data makes it read the temp file.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        Log.d(TAG, "getImageFromResult, resultCode: " + resultCode);
        Uri selectedImage = null;
        Bitmap bitmap = null;

        File imageFile = getTempFile(context);
        if (resultCode == Activity.RESULT_OK) {
            boolean isCamera = true;

            // a returned data URI that is not the temp file comes from the gallery
            if (imageReturnedIntent != null) {
                if (imageReturnedIntent.getData() != null) {
                    final String dataUri = imageReturnedIntent.getData().toString();
                    // A MediaStore content URI does not contain the cache file path, so isCamera
                    // becomes false and the gallery branch reads that URI instead.
                    isCamera = dataUri.contains(imageFile.toString());
                }
            }

            if (isCamera) { /** CAMERA **/
                selectedImage = Uri.fromFile(imageFile);
            } else { /** ALBUM/GALLERY **/
                selectedImage = imageReturnedIntent.getData();
            }

            Log.d(TAG, "selectedImage: " + selectedImage);

            bitmap = getImageResized(context, selectedImage);

            // Rotation is looked up only after a successful decode, because rotate needs a
            // non-null bitmap.
            if (bitmap != null) {
                int rotation = getRotation(context, selectedImage, isCamera);
                bitmap = rotate(bitmap, rotation);
            }
        }

        return bitmap;
    }

    /**
     * Returns the same path on every call, which is what lets the capture target and the file read
     * back match. mkdirs creates the cache directory if it is missing before the camera writes
     * into it.
     */
    private static File getTempFile(Context context) {
        File file = new File(context.getExternalCacheDir(), TEMP_IMAGE_NAME);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Returns null on any failure, such as a URI that cannot be opened or a stream that cannot be
     * decoded, because the exception is printed and swallowed. The descriptor is closed in finally
     * whether or not decoding succeeded.
     */
    private static Bitmap decodeBitmap(Context context, Uri theUri, int sampleSize) {
        Bitmap actuallyUsableBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = sampleSize;

        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(theUri, "r");
            actuallyUsableBitmap = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor.getFileDescriptor(), null, options);
            Log.d(TAG, options.inSampleSize + " sample method bitmap ... " +
                    actuallyUsableBitmap.getWidth() + " " + actuallyUsableBitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return actuallyUsableBitmap;
    }

    private static Bitmap getImageResized(Context context, Uri selectedImage) {
        Bitmap bmp = null;
        // The sizes run from coarsest to full size. Example: if the decode at sample 5 is 300 px
        // wide, then 300 < 400 and the loop decodes again at 3. A width of 400 or more, or
        // reaching sample 1, ends the loop.
        int[] sampleSizes = new int[]{5, 3, 2, 1};
        int i = 0;
        do {
            bmp = decodeBitmap(context, selectedImage, sampleSizes[i]);
            // A failed decode ends the search at once instead of trying the finer sizes.
            if (bmp == null) {
                return bmp;
            }

            Log.d(TAG, "resizer: new bitmap width = " + bmp.getWidth());
            i++;
        } while (bmp.getWidth() < minWidthQuality && i < sampleSizes.length);
        return bmp;
    }

    private static int getRotation(Context context, Uri imageUri, boolean isCamera) {
        int rotation;
        if (isCamera) {
            rotation = getRotationFromCamera(context, imageUri);
        } else {
            rotation = getRotationFromGallery(context, imageUri);
        }
        Log.d(TAG, "Image rotation: " + rotation);
        return rotation;
    }

    /**
     * Reads the EXIF orientation from the URI's file path and maps the three rotate tags to
     * degrees. Any other tag, such as a flip, a missing tag (which defaults to NORMAL), or an
     * exception all give 0.
     */
    private static int getRotationFromCamera(Context context, Uri imageFile) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(FileProvider.getUriForFile(context,
                    "fr.quamedex.patv_presenceverte",
                    getTempFile(context)), null);
            ExifInterface exif;
            exif = new ExifInterface(imageFile.getPath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Reads the MediaStore orientation column, which holds degrees, from the first row. It returns
     * 0 when the query returns null, finds no row or throws.
     */
    public static int getRotationFromGallery(Context context, Uri imageUri) {
        int result = 0;
        String[] columns = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int orientationColumnIndex = cursor.getColumnIndex(columns[0]);
                result = cursor.getInt(orientationColumnIndex);
            }
        } catch (Exception e) {
            //Do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the input unchanged for 0. Otherwise it returns a new filtered copy, and for 90 or
     * 270 the width and height swap, so a 400x300 bitmap becomes 300x400.
     */
    private static Bitmap rotate(Bitmap bm, int rotation) {

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap bmOut = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            return bmOut;
        }
        return bm;
    }

}
