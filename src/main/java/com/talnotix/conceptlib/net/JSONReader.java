/*
 * Sends one HTTP request per instance over the shared OkHttp client and hands the parsed JSON to a
 * listener on the UI thread. The constructor taking pairs posts a form-encoded body and judges
 * success by the response's "status" field. The other two constructors send a GET and parse an
 * object or, for an OnCompleteListener2, an array. Each constructor starts its AsyncTask at once,
 * so it must run on the UI thread. Log lines carry a per-instance tag so that one request's lines
 * can be matched.
 */
package com.talnotix.conceptlib.net;

import android.os.AsyncTask;
import android.util.Pair;

import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONReader {

    private final String url;
    /**
     * Null for the GET constructors; only the POST task reads it.
     */
    private final List<Pair<String,String>> pairs;
    private final OkHttpClient client;
    /**
     * Typed as the base interface, so even an OnCompleteListener2 receives every failure through
     * the JSONObject overload, with null.
     */
    private final OnCompleteListener onCompleteListener;

    public JSONReader(String url, List<Pair<String, String>> pairs, OnCompleteListener onCompleteListener) {
        this.url = url;
        this.pairs = pairs;
        this.onCompleteListener = onCompleteListener;
        client = OKHttpClientSingleton.getInstance().getClient();
        // All fields are assigned before the task starts, because the background thread reads
        // them.
        new Executor().execute();
    }

    public JSONReader(String url, OnCompleteListener onCompleteListener) {
        this.url = url;
        this.onCompleteListener = onCompleteListener;
        this.pairs = null;
        client = OKHttpClientSingleton.getInstance().getClient();
        new ExecutorGET().execute();
    }

    /**
     *
     * @param onCompleteListener <-- Returns JSONArray
     */
    public JSONReader(String url, OnCompleteListener2 onCompleteListener) {
        this.url = url;
        // An OnCompleteListener2 is kept in the same field; the GET task checks its runtime type
        // to choose between array and object parsing.
        this.onCompleteListener = onCompleteListener;
        this.pairs = null;
        client = OKHttpClientSingleton.getInstance().getClient();
        new ExecutorGET().execute();
    }

    private String appendToLog(){
        // Hex of this instance's hashCode, such as "[1b6d3586] ", so log lines of concurrent
        // requests can be told apart.
        return "[" + Integer.toHexString(this.hashCode()) + "] ";
    }

    private class ExecutorGET extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                long time = System.currentTimeMillis();
                Log.d(appendToLog() + "request started on: " + url);

                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Log.d(appendToLog() + "execution time:" + (System.currentTimeMillis() - time));
                        // string() reads the whole body, which also closes it.
                        return response.body().string();
                    }
                // Non-2xx statuses end here, closing the body unread, and reach the listener as a
                // failure.
                response.body().close();
                return null;
            } catch (IOException e) {
                Log.printStackTrace(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Null covers network errors and non-2xx statuses alike, so the listener cannot tell
            // them apart.
            if (response == null)
                onCompleteListener.onComplete(null, false);
            else {
                Log.d(appendToLog() + "response: " + response);
                try {
                    // An OnCompleteListener2 expects a top-level array such as "[1,2]", and any
                    // other listener a top-level object; the wrong shape throws JSONException.
                    if (onCompleteListener instanceof OnCompleteListener2)
                        ((OnCompleteListener2) onCompleteListener).onComplete(new JSONArray(response), true);
                    else
                        onCompleteListener.onComplete(new JSONObject(response), true);
                } catch (JSONException e) {
                    // A body that is not valid JSON of the expected shape ends as a failure with
                    // null.
                    onCompleteListener.onComplete(null, false);
                    e.printStackTrace();
                }
            }
        }
    }

    private class Executor extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                long time = System.currentTimeMillis();
                Log.d(appendToLog() + "request started on: " + url);
                FormEncodingBuilder builder = new FormEncodingBuilder();
                // Null or empty pairs add no fields. Only the field names are written to the log, as
                // values hold passwords and tokens.
                if (pairs != null && pairs.size() != 0) {
                    String log = "{";
                    for (Pair<String, String> pair : pairs) {
                        builder.add(pair.first, pair.second);
                        log += " " + pair.first + ",";
                    }
                    log += "}";
                    Log.d(appendToLog() + "params: " + log);
                }
                RequestBody formBody = builder.build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Log.d(appendToLog() + "execution time:" + (System.currentTimeMillis() - time));
                        return response.body().string();
                    }
                response.body().close();
                return null;
            } catch (IOException e) {
                Log.printStackTrace(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response == null)
                onCompleteListener.onComplete(null, false);
            else {
                Log.d(appendToLog() + "response: " + response);
                try {
                    // The body must be an object with a "status" value. {"status":"Error"} reaches
                    // the listener as false with the parsed object, and any other status as true.
                    // A missing status or a non-object body throws into the catch below.
                    if(new JSONObject(response).getString("status").equalsIgnoreCase("error"))
                        onCompleteListener.onComplete(new JSONObject(response), false);
                    else
                        onCompleteListener.onComplete(new JSONObject(response), true);
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                    onCompleteListener.onComplete(null, false);
                   }
            }
        }
    }

    public interface OnCompleteListener{
        /**
         * successful is false with null for network, HTTP or parse failures, and false with the
         * object when a POST is answered with status "error".
         */
        void onComplete(JSONObject jsonObject, boolean successful);
    }

    public interface OnCompleteListener2 extends OnCompleteListener{
        /**
         * Implementers must supply both overloads: the array one receives successful GET
         * responses, and the object one receives every failure.
         */
        void onComplete(JSONArray jsonArray, boolean successful);
    }
}
