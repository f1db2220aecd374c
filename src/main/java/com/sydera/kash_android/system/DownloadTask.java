package com.sydera.kash_android.system;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file of the app's own storage, sending the given cookies with the
 * request. Start it with execute(url); onComplete or onFailure is then called on the UI thread.
 */
public abstract class DownloadTask extends AsyncTask<String, Void, String> {
    private static final int TIMEOUT_MILLIS = 30000;

    private Context mContext;
    private String mCookies;
    private String mFileName;
    /**
     * This is set only in doInBackground. AsyncTask makes it visible to onPostExecute on the UI
     * thread.
     */
    private Throwable mError;

    /**
     * @param context - the context whose files directory receives the download
     * @param cookies - the Cookie header value to send, or null for none
     * @param fileName - the name of the file to write, inside the files directory
     */
    public DownloadTask(Context context, String cookies, String fileName) {
        mContext = context;
        mCookies = cookies;
        mFileName = fileName;
    }

    /**
     * Returns the path of the written file, or null after a failure (kept in mError).
     */
    @Override
    protected String doInBackground(String... urls) {
        // An existing file of the same name is overwritten.
        File file = new File(mContext.getFilesDir(), mFileName);
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used. Calling execute() with no URL throws here and ends in
            // onFailure.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (mCookies != null) {
                connection.setRequestProperty("Cookie", mCookies);
            }

            // This call sends the request; non-2xx answers are failures even when they carry a
            // body.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Download failed with HTTP status " + status + ": " + urls[0]);
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            return file.getAbsolutePath();
        } catch (Exception e) {
            // A partly written file is of no use to anyone.
            file.delete();
            mError = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // The path is null exactly when mError is set. After cancel(), AsyncTask calls onCancelled
        // instead, so neither callback runs.
        if (mError != null) {
            onFailure(mError);
        } else {
            onComplete(path);
        }
    }

    /**
     * Called on the UI thread with the absolute path of the downloaded file.
     */
    public abstract void onComplete(String path);

    /**
     * Called on the UI thread when the download could not be completed.
     */
    public abstract void onFailure(Throwable e);
}
