package com.talnotix.conceptlib.net.imageupload;

/**
 * Progress of ImageUpload.uploadImage, reported on the main thread.
 */
public interface ImageUploadListener {
    void onPreExecute();

    /**
     * @param result the server's reply body
     */
    void onPostExecute(String result);

    void onError(String errorMsg);

    /**
     * The upload was not started because its arguments were invalid.
     */
    void onInvalidRequest();
}
