/*
 * Fixed values for uploading to a storage bucket: the upload host, public URL prefix, bucket name,
 * default file name and scaled photo width.
 */
package com.sydera.api.amazon;

public class Constants {
    public static final String PUT_REQUEST_URL = "upload_bucket.storage.example";
    public static final String PUT_REQUEST_IMAGE_URL_PREFIX = "https://storage.example/upload_bucket/";
    public static final String CREDENTIALS_BUCKET = "upload_bucket";
    public static final String CREDENTIALS_FILENAME = "cheque.jpg";
    public static final int SCALED_PHOTO_WIDTH = 1024;
}
