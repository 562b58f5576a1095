/*
 * An immutable name and value pair that holds one text form field sent alongside an image upload.
 * Both strings are fixed at construction and only read back through the getters.
 */
package com.talnotix.conceptlib.net.imageupload;

/**
 * A plain form field sent with the image by ImageUpload.
 */
public class ImageUploadParameter {

    private final String parameter;
    private final String value;

    public ImageUploadParameter(String parameter, String value) {
        this.parameter = parameter;
        this.value = value;
    }

    public String getParameter() {
        return parameter;
    }

    public String getValue() {
        return value;
    }

    /**
     * Quotes both strings for logging.
     */
    @Override
    public String toString() {
        return "ImageUploadParameter{" +
                "parameter='" + parameter + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
