/*
 * Downloads an image over the shared OkHttp client on a background thread and shows it in an
 * ImageView. The bytes are decoded twice: first for their dimensions only, then subsampled by a
 * power of two so both sides fall below 2048 pixels. Any failure yields null and leaves the view
 * as it was.
 */
package com.talnotix.conceptlib.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class ImageDownload extends AsyncTask<String, String, Bitmap> {

    private final OkHttpClient client;
    private final ImageView imageView;

    public ImageDownload(String url, ImageView imageView) {
        this.imageView = imageView;
        this.client = OKHttpClientSingleton.getInstance().getClient();
        // The constructor starts the task itself, so each instance downloads once; like any
        // AsyncTask, it must be created on the UI thread.
        this.execute(url);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            Request request = builder.build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                byte[] byteArray = response.body().bytes();
                // The whole body is already in byteArray, so the stream is closed before decoding.
                response.body().close();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                int width = options.outWidth, height = options.outHeight, ratio= 1;
                // Halves until both sides are under 2048: a 5000x3000 image gives 2500x1500 (ratio
                // 2), then 1250x750 (ratio 4), so inSampleSize is 4.
                while (height >= 2048 || width >= 2048) {
                    height = height / 2;
                    width = width / 2;
                    ratio = ratio * 2;
                }

                // Fresh options make the second decode return pixels, since the old ones still
                // have inJustDecodeBounds set.
                options = new BitmapFactory.Options();
                options.inSampleSize = ratio;
                return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
            }
            response.body().close();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Runs on the UI thread; a null bitmap or view leaves the view unchanged.
        if (imageView!=null && bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
