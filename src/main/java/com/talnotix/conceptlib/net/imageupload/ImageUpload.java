/*
 * Lets an Activity pick an image from the gallery or take one with the camera, turn the result
 * into a file path, and upload that file to a server as a multipart form. showCamera or
 * showGallery starts the picker activity. The caller passes the activity result to
 * onActivityResult, which maps the request code to a path: either the MediaStore DATA column of
 * the returned URI or the file that showCamera created beforehand. uploadImage stores the link,
 * parameters and listener in static fields and starts UploadPOST, which shrinks, rotates,
 * re-encodes and posts the image, then reports to the listener and clears the static state. All
 * state is static and shared, so only one pick-and-upload flow can run at a time, and
 * onActivityResult must run before uploadImage because it sets isFromCamera.
 */
package com.talnotix.conceptlib.net.imageupload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Call {@code showGallery(ctx)} for Gallery
 * Call {@code showCamera(ctx, requestCode)} for Camera
 * <p>
 * Call {@code onActivityResult(ctx, requestCode, resultcode, data)} in {@code onActivityResult} in {@code ctx} to get the file path of the Image
 * <p>
 * Call {@code uploadImage(link, params, path, listener)} to upload the image to the server
 * Upload image will take control of the rest
 */
@SuppressWarnings("ALL")
public class ImageUpload {

    /**
     * onActivityResult treats a result under this code as a camera capture and returns the path of
     * generatedFile.
     */
    private static final int PHOTO_FROM_CAMERA = 1234;
    /**
     * Created by generateFile inside showCamera, and the camera app writes the photo into it
     * through EXTRA_OUTPUT; read by the camera branches of onActivityResult and nulled in
     * onPostExecute.
     */
    private static File generatedFile;
    /**
     * Request code used by the one-argument showGallery; both onActivityResult overloads resolve
     * it through the picked URI.
     */
    private static final int PHOTO_FROM_GALLERY = 1235;
    /**
     * link, params and listener are set by uploadImage and read by the background task and its
     * callbacks; starting a second upload before the first finishes overwrites them for both.
     */
    private static String link;
    private static ArrayList<ImageUploadParameter> params;
    private static ImageUploadListener listener;
    /**
     * Set by onActivityResult. It decides whether UploadPOST rewrites the file in place and
     * deletes it after the upload (camera) or writes and later deletes a temporary copy (gallery).
     */
    private static boolean isFromCamera = false;

    /**
     * Holds -1 until showCamera or showGallery(ctx, code) stores the caller's code; both share
     * this one slot, so the five-argument onActivityResult needs from_camera to tell them apart.
     */
    private static int CUSTOM_REQUEST_CODE = -1;

    /**
     * Get the path of the image selected
     *
     * @param ctx         {@link Activity} to start activity.
     * @param requestCode Standard param passed in {@code onActivityResult} in {@code ctx} activity
     * @param resultCode  Standard param passed in {@code onActivityResult} in {@code ctx} activity
     * @param data        Standard param passed in {@code onActivityResult} in {@code ctx} activity
     * @return String path of the file. Empty String if invalid
     */
    public static String onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data, boolean from_camera) {
        String selectedImagePath;
        // Gallery pick: reads the DATA column of the first row for the returned URI; if the query
        // gives no cursor, control falls through the later checks and ends at the empty-string
        // return.
        if (requestCode == PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                isFromCamera = false;
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = ctx.getContentResolver().query(selectedImageUri, projection, null, null,
                        null);


                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndex(projection[0]);
                    cursor.moveToFirst();
                    selectedImagePath = cursor.getString(column_index);
                    cursor.close();
                    return selectedImagePath;
                }
            }
        }
        // A custom-code camera capture ignores data, because the image was written to
        // generatedFile rather than returned in the intent.
        if (requestCode == CUSTOM_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && from_camera) {

            isFromCamera = true;
            selectedImagePath = generatedFile != null ? generatedFile.getAbsolutePath() : null;
            if (selectedImagePath != null) {
                return selectedImagePath;
            } else {
                return "";
            }
        }
        // A custom-code gallery pick does the same DATA lookup as the first branch, but any
        // exception from it yields an empty string.
        if (requestCode == CUSTOM_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null && !from_camera) {

            isFromCamera = false;
            Uri selectedImageUri = data.getData();
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(selectedImageUri, projection, null, null,
                        null);

                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndex(projection[0]);
                    cursor.moveToFirst();
                    selectedImagePath = cursor.getString(column_index);
                    cursor.close();
                    return selectedImagePath;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        // The same path lookup as the custom camera branch, but keyed on the fixed camera code.
        if (requestCode == PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            isFromCamera = true;
            selectedImagePath = generatedFile != null ? generatedFile.getAbsolutePath() : null;
            if (selectedImagePath != null) {
                return selectedImagePath;
            } else {
                return "";
            }
        }
        // Canceled results, unknown codes and missing data all end here; uploadImage treats the
        // empty string as an invalid request.
        return "";
    }

    /**
     * Get the path of the image selected
     *
     * @param ctx         {@link Activity} to start activity.
     * @param requestCode Standard param passed in {@code onActivityResult} in {@code ctx} activity
     * @param resultCode  Standard param passed in {@code onActivityResult} in {@code ctx} activity
     * @param data        Standard param passed in {@code onActivityResult} in {@code ctx} activity
     * @return String path of the file. Empty String if invalid
     */
    public static String onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        String selectedImagePath;
        if (requestCode == PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                isFromCamera = false;
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = ctx.getContentResolver().query(selectedImageUri, projection, null, null,
                        null);


                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndex(projection[0]);
                    cursor.moveToFirst();
                    selectedImagePath = cursor.getString(column_index);
                    cursor.close();
                    return selectedImagePath;
                }
            }
        }
        // Unlike the five-argument form, a result under CUSTOM_REQUEST_CODE is always resolved
        // through data's URI here, so a capture started by showCamera with a custom code takes
        // this gallery-style lookup.
        if (requestCode == CUSTOM_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null) {

            isFromCamera = false;
            Uri selectedImageUri = data.getData();
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(selectedImageUri, projection, null, null,
                        null);

                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndex(projection[0]);
                    cursor.moveToFirst();
                    selectedImagePath = cursor.getString(column_index);
                    cursor.close();
                    return selectedImagePath;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        if (requestCode == PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            isFromCamera = true;
            selectedImagePath = generatedFile != null ? generatedFile.getAbsolutePath() : null;
            if (selectedImagePath != null) {
                return selectedImagePath;
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Show the Camera cctivity to take a picture
     *
     * @param ctx {@link Activity} to start activity.
     */
    public static void showCamera(Activity ctx, int request_code) {
        // The code is stored so that onActivityResult can recognise the result. generateFile must
        // run before getUriForFile, which needs the target file.
        CUSTOM_REQUEST_CODE = request_code;
        generateFile();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The authority is the app package name plus ".com.talnotix.conceptlib" and must match
        // a FileProvider declared by the app. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri photoURI = FileProvider.getUriForFile(ctx,
                ctx.getPackageName() + ".com.talnotix.conceptlib",
                generatedFile);

        // The camera app saves the full image to this URI, which is why the camera branches of
        // onActivityResult read generatedFile and not the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
            // When no activity can handle the capture intent, nothing starts and the caller gets
            // no result or message.
            ctx.startActivityForResult(takePictureIntent, request_code);
        }
    }

    public static void showGallery(Activity ctx) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The result arrives under PHOTO_FROM_GALLERY, which either onActivityResult overload
            // handles.
            ctx.startActivityForResult(intent, PHOTO_FROM_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Cannot open Gallery", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showGallery(Activity ctx, int request_code) {
        try {
            Intent i = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Stored before the activity starts so the result can be matched, replacing any code
            // left by an earlier showCamera call.
            CUSTOM_REQUEST_CODE = request_code;
            ctx.startActivityForResult(i, request_code);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Cannot open Gallery", Toast.LENGTH_SHORT).show();
        }
    }

    public static void uploadImage(final String link,
                                   final ArrayList<ImageUploadParameter> params,
                                   final String photo_path,
                                   final ImageUploadListener listener) {

        // A null or empty path, such as onActivityResult returns on failure, goes to
        // onInvalidRequest and nothing is started; listener must not be null here.
        if (photo_path == null || photo_path.length() == 0) {
            listener.onInvalidRequest();
            return;
        }
        // Kept in static fields because the static nested UploadPOST reads them instead of
        // receiving them.
        ImageUpload.link = link;
        ImageUpload.params = params;
        ImageUpload.listener = listener;
        // AsyncTask runs onPreExecute on the calling thread, the decode and network work on a
        // background thread, and onPostExecute back on the main thread.
        new UploadPOST().execute(new File(photo_path));
    }

    //region utils
    private static void generateFile() {
        // Builds a name of the form IMG_ followed by year, month, day, hour, minute and second,
        // with each field after the year padded to two digits. For example, Calendar.MONTH index 2
        // becomes 3 and is written as "03", and hour 9 is written as "09".
        String filename = "IMG_" + Calendar.getInstance().get(Calendar.YEAR);

        if (Calendar.getInstance().get(Calendar.MONTH) + 1 < 10)
            filename += "0" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        else
            filename += "" + (Calendar.getInstance().get(Calendar.MONTH) + 1);

        if (Calendar.getInstance().get(Calendar.DATE) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.DATE);
        else
            filename += "" + Calendar.getInstance().get(Calendar.DATE);
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        else
            filename += "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (Calendar.getInstance().get(Calendar.MINUTE) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.MINUTE);
        else
            filename += "" + Calendar.getInstance().get(Calendar.MINUTE);
        if (Calendar.getInstance().get(Calendar.SECOND) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.SECOND);
        else
            filename += "" + Calendar.getInstance().get(Calendar.SECOND);
        filename += ".jpg";
        // The file goes in the root of external storage. Two calls within the same second produce
        // the same name, and createNewFile then leaves the existing file in place.
        File storageDir = Environment.getExternalStorageDirectory();
        File imageFile = new File(storageDir, filename);
        try {
            // A failure here is only printed; generatedFile is still set to the path.
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        generatedFile = imageFile;
    }

    /**
     * Uses the same timestamp naming as generateFile but only returns the name without creating a
     * file; UploadPOST uses it for the re-encoded copy of a gallery image.
     */
    private static String generateTempName() {
        String temp = "IMG_" + Calendar.getInstance().get(Calendar.YEAR);

        if (Calendar.getInstance().get(Calendar.MONTH) + 1 < 10)
            temp += "0" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        else
            temp += "" + (Calendar.getInstance().get(Calendar.MONTH) + 1);

        if (Calendar.getInstance().get(Calendar.DATE) < 10)
            temp += "0" + Calendar.getInstance().get(Calendar.DATE);
        else
            temp += "" + Calendar.getInstance().get(Calendar.DATE);
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10)
            temp += "0" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        else
            temp += "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (Calendar.getInstance().get(Calendar.MINUTE) < 10)
            temp += "0" + Calendar.getInstance().get(Calendar.MINUTE);
        else
            temp += "" + Calendar.getInstance().get(Calendar.MINUTE);
        if (Calendar.getInstance().get(Calendar.SECOND) < 10)
            temp += "0" + Calendar.getInstance().get(Calendar.SECOND);
        else
            temp += "" + Calendar.getInstance().get(Calendar.SECOND);
        temp += ".jpg";
        return temp;
    }
    //endregion

    private static class UploadPOST extends AsyncTask<File, Void, String> {
        @Override
        protected String doInBackground(File... params) {
            // file may later be replaced by a temporary copy, while params[0] always remains the
            // file that was passed in; the finally block compares the two.
            File file = params[0];

            // RESAMPLING TECNIQUE APPLIANCE
            try {
                Log.d("resampling");
                final int MAX_SIZE = 2048;
                BitmapFactory.Options sizes = new BitmapFactory.Options();
                // The bounds-only decode reads the dimensions without loading pixels into memory.
                sizes.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), sizes);
                int imgWidth = sizes.outWidth;
                int imgHeight = sizes.outHeight;
                Bitmap resource;
                int resampling = 1;
                // Halves both sides until each is below 2048 and doubles the sample size each
                // time. For example, 4000x3000 becomes 2000x1500 with sample size 2, and 2048x100
                // also becomes sample size 2 because the test uses >=.
                while (imgWidth >= MAX_SIZE || imgHeight >= MAX_SIZE) {
                    imgWidth /= 2;
                    imgHeight /= 2;
                    resampling *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = resampling;
                resource = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // A file that does not decode goes to the IOException handler, so the file is
                // uploaded unchanged.
                if (resource == null)
                    throw new IOException("not an image: " + file.getAbsolutePath());
                Log.d("get original Exif");
                ExifInterface EXIFFile = new ExifInterface(file.getAbsolutePath());
                // Only the three plain rotations are applied. Other orientation values leave the
                // bitmap unchanged. A 90 or 270 rotation swaps width and height in the new bitmap.
                int exifOri = EXIFFile.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (exifOri == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    resource = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, true);
                } else if (exifOri == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                    resource = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, true);
                } else if (exifOri == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                    resource = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, true);
                }

                // The camera file belongs to this class, so it is overwritten. A gallery image is
                // instead re-encoded into a new file in external storage, and file is pointed at
                // that copy, which leaves the picked file untouched.
                if (isFromCamera) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                } else {

                    File newFile = new File(Environment.getExternalStorageDirectory(), generateTempName());
                    newFile.createNewFile();
                    try (FileOutputStream out = new FileOutputStream(newFile)) {
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    file = newFile;
                }

            } catch (IOException e) {
                // Any failure while decoding or writing falls back to uploading whatever file
                // points to at that moment.
                Log.d("something went wrong manipulating files, fallback");
                Log.printStackTrace(e);
            }
            long saveTime = System.currentTimeMillis();
            // multipart upload with OkHttp
            try {
                MultipartBuilder builder = new MultipartBuilder();
                builder.type(MultipartBuilder.FORM);

                Log.d("upload link: " + link);
                Log.d("upload image path & size: " + file.getAbsolutePath() + " " + file.length());

                // The image is sent as the form part "image" with type image/jpg, followed by one
                // text part for each ImageUploadParameter.
                builder.addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                if (ImageUpload.params != null && ImageUpload.params.size() != 0)
                    for (ImageUploadParameter imageUploadParameter : ImageUpload.params) {
                        Log.d(imageUploadParameter.toString());
                        builder.addFormDataPart(imageUploadParameter.getParameter(), imageUploadParameter.getValue());
                    }
                Request request = new Request.Builder()
                        .url(ImageUpload.link)
                        .post(builder.build())
                        .build();

                // A blocking call is acceptable here because doInBackground runs off the main
                // thread.
                Response response = OKHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                Log.d("execution time:" + (System.currentTimeMillis() - saveTime));
                // The camera file is deleted once the server has answered, whether or not the
                // response succeeded; an IOException thrown before this point leaves it on disk.
                if (isFromCamera)
                    params[0].delete();

                // A successful response returns its body text. Any other status closes the body
                // and returns null, which onPostExecute reports as an error.
                if (response.isSuccessful())
                    return response.body().string();
                else {
                    response.body().close();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // A gallery pick's re-encoded copy is removed; the picked file itself stays.
                if (file != params[0])
                    file.delete();
            }
            // Reached after a network IOException, so the listener receives onError.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before any decoding or upload work starts.
            ImageUpload.listener.onPreExecute();
        }

        @Override
        protected void onPostExecute(final String response) {
            // Every failure, whether a non-success status or an I/O exception, arrives here as
            // null and is reported with the same "error" message.
            if (response == null)
                ImageUpload.listener.onError("error");
            else
                ImageUpload.listener.onPostExecute(response);

            // The shared state is cleared only after the listener has been called, so the next
            // pick-and-upload starts with no leftover link, file or camera flag.
            ImageUpload.link = null;
            ImageUpload.params = null;
            ImageUpload.generatedFile = null;
            ImageUpload.listener = null;
            ImageUpload.isFromCamera = false;
            super.onPostExecute(response);
        }
    }
}
