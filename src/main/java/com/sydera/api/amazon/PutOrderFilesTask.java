/*
 * Background task that uploads one local file, opened from its Uri through the content resolver,
 * to the storage upload host together with access-key, policy and signature form fields.
 * doInBackground hands the stream, size, name and MIME type, plus the task itself, to
 * HttpRequest.postSocket and returns 1 once that call returns. Any exception goes to the
 * subclass's onFailure and the result is -1. Subclasses also supply onComplete and
 * onProgressUpdate.
 */
package com.sydera.api.amazon;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class PutOrderFilesTask extends AsyncTask<String, Long, Integer> {
    private String mKey, mSignature, mPolicy, mFileName, mMimeType;
    private Uri mLocalFileUri;
    private long mFileSize;
    private Context mContext;

    public PutOrderFilesTask(Context context, Uri localFileUri, String fileName, String mimeType, long fileSize, String key, String signature, String policy) {
        this.mContext = context;
        this.mLocalFileUri = localFileUri;
        this.mFileName = fileName;
        this.mMimeType = mimeType;
        this.mFileSize = fileSize;
        this.mKey = key;
        this.mSignature = signature;
        this.mPolicy = policy;
    }

    @Override
    protected Integer doInBackground(String... strings) {

        // Form fields sent with the file. The key field takes mFileName as the object name, and
        // acl is fixed to authenticated-read.
        Map<String, String> bodyParts = new HashMap<String, String>();

        // Assemble params
        bodyParts.put("AWSAccessKeyId", mKey);
        bodyParts.put("acl", "authenticated-read");
        bodyParts.put("key", mFileName);
        bodyParts.put("policy", mPolicy);
        bodyParts.put("signature", mSignature);
        bodyParts.put("Content-Type", mMimeType);

        try {

            InputStream inputStream = mContext.getContentResolver().openInputStream(mLocalFileUri);
            HttpRequest.postSocket(Constants.PUT_REQUEST_URL, bodyParts, inputStream, mFileSize, this, 0, 100, mFileName, mMimeType);
        } catch (Exception e) {
            // Runs on the background thread, receiving both the exception and the assembled
            // fields.
            onFailure(e, bodyParts);
            return -1;
        }

        return 1;
    }

    public abstract void onFailure(Throwable ex, Map bodyParts);

    public abstract void onComplete(String response);

    public abstract void onProgressUpdate(Long progress);
}
