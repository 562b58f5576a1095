/*
 * Background task that posts one file as a multipart form to the given URL, together with any
 * extra form fields, and reports a boolean result on the main thread. The file is deleted only
 * when the server answers with a JSON body whose status is ok, ignoring case.
 */
package com.talnotix.conceptlib.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a single log archive to the server.
 */

class LogUpload extends AsyncTask<Void, Void, String> {

    private final File file;
    private final ArrayList<Pair<String, String>> params;
    private final LogUploader.OnComplete onComplete;
    private final String API_PATH;

    LogUpload(String API_PATH,
              File file,
              ArrayList<Pair<String, String>> params,
              LogUploader.OnComplete onComplete) {
        this.API_PATH = API_PATH;
        this.file = file;
        this.params = params;
        this.onComplete = onComplete;
        // Construction alone starts the task, so callers must not call execute again; AsyncTask
        // rejects a second execution.
        execute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            MultipartBuilder builder = new MultipartBuilder();
            builder.type(MultipartBuilder.FORM);
            // The part is always named "file" and typed application/zip, whatever the file's
            // extension.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/zip"), file));
            if (params != null && params.size() > 0) {
                for (Pair<String, String> pair : params) {
                    builder.addFormDataPart(pair.first, pair.second);
                }
            }
            Request request = new Request.Builder()
                    .url(API_PATH)
                    .post(builder.build())
                    .build();
            Response response = OKHttpClientSingleton.getInstance().getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String s = response.body().string().trim();
                JSONObject jsonObject = new JSONObject(s);
                // A missing status key or a non-JSON body throws JSONException, which is caught
                // and turns the result into null, so the file is kept.
                if (jsonObject.getString("status").equalsIgnoreCase("ok"))
                    file.delete();
                return s;
            }
            response.body().close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (onComplete != null) {
            // Any non-empty body from a successful HTTP response counts as success, even when
            // status was not ok and the file was kept; null covers network, HTTP and parse
            // failures.
            if (result != null && result.length() > 0) {
                Log.d("log uploaded");
                onComplete.onComplete(true);
            } else {
                Log.d("log upload error");
                onComplete.onComplete(false);
            }
        }
    }
}
