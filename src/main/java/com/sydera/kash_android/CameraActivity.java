/*
 * Lets the user photograph a cheque, saves a shrunken JPEG to the app's external pictures
 * directory, uploads it and registers a bank account from the uploaded image. A tap on the capture
 * icon triggers auto-focus, then takePicture, whose JPEG callback scales and saves the file and
 * opens a ProgressDialog. The dialog's execute asks the API for upload credentials, starts
 * PutOrderFilesTask through mHandler, and on completion calls addBankAccount with the resulting
 * URL, whose outcome drives the dialog's success or error state. The camera is opened in onResume
 * and released in onPause, and the static mIsSafeToTakePicture flag keeps a second capture from
 * starting while one is in progress. The edit icon instead returns manualEntry=true to the caller.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sydera.api.amazon.PutOrderFilesTask;
import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.controls.dialogs.ProgressDialog;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.SettingsWrapper;
import com.sydera.views.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity implements ICaller {

    private static final String TAG = "CameraActivity";
    /**
     * Static, so every instance of this activity shares it; it is cleared when a capture starts
     * and set again after the save attempt, on a capture failure, and on each resume.
     */
    private static boolean mIsSafeToTakePicture = true;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread constructing
     * the activity; the upload task is started through it.
     */
    private Handler mHandler = new Handler();
    private ImageView mCameraImageView;
    private ImageView mEditImageView;
    private ImageView mHelpImageView;
    /**
     * Null when the camera could not be opened on the last resume; the capture handler then
     * ignores taps.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Replaced by a new dialog for every saved picture; the capture handler checks whether it is
     * showing to ignore taps.
     */
    private ProgressDialog mDialog;
    private Camera.PictureCallback mPicture;
    private FrameLayout mCameraPreviewLayout;
    private RelativeLayout mInstructionsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mCameraPreviewLayout = (FrameLayout)findViewById(R.id.cameraPreviewLayout);
        mInstructionsLayout = (RelativeLayout)findViewById(R.id.instructionsLayout);
        mCameraImageView = (ImageView)findViewById(R.id.cameraImageView);
        mEditImageView = (ImageView)findViewById(R.id.editImageView);
        mHelpImageView = (ImageView)findViewById(R.id.helpImageView);

        // Create a "take picture" callback
        mPicture = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // getOutputImageFile can return null. The write then throws a
                // NullPointerException, which is caught, and nothing is uploaded.
                final File pictureFile = getOutputImageFile();

                // Scaling happens before the write, so the file on disk and the uploaded file are
                // both the reduced image.
                byte[] reducedImageData = scaleImage(data);

                boolean isPictureSaved = false;
                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(reducedImageData);
                    fos.close();
                    isPictureSaved = true;
                }
                catch (FileNotFoundException e) {
                    CrashlyticsWrapper.logException("Failed to create file for camera photo", e);
                }
                catch (IOException e) {
                    CrashlyticsWrapper.logException("Failed to create file for camera photo", e);
                }
                catch (NullPointerException e) {
                    CrashlyticsWrapper.logException("Failed to create file for camera photo", e);
                }

                // Reset whether or not the save worked, so the next tap can start a new capture.
                setIsSafeForCamera(true);

                // Without a saved picture there is nothing to upload; the preview restarts so
                // another can be taken.
                if (!isPictureSaved) {
                    camera.startPreview();
                    return;
                }

                final Uri contentUri = Uri.fromFile(pictureFile);
                Log.v(TAG, "Picture captured to:" + pictureFile.getAbsolutePath());

                // Overrides the dialog's hooks: execute runs the upload chain, and
                // onSuccessButtonPress returns manualEntry=false and cameraCapture=true to the
                // caller and closes this activity.
                mDialog = new ProgressDialog(CameraActivity.this) {
                    @Override
                    protected void onSuccessButtonPress() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("manualEntry", false);
                        returnIntent.putExtra("cameraCapture", true);

                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }

                    @Override
                    protected void execute() {
                        trackConfirm("via camera");

                        final Activity activity = CameraActivity.this;
                        Settings settings = KashApplication.getSettings();
                        // The "credentials" object in the response supplies the file name, MIME
                        // type, key, signature and base64 policy that PutOrderFilesTask needs
                        // below.
                        KashApi.getApi().getUploadPolicy(settings.getUserId(), settings.getSharedSecret(), "kash_cheques",
                                "cheque.jpg",
                                new ApiResponseHandler(mDialog, new InnerApiResponseHandler() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        // A response without "credentials" takes the else branch
                                        // and shows the dialog's error with a null message.
                                        if (response.has("credentials")) {
                                            boolean errorOccurred = false;

                                            try {
                                                JSONObject jObj = response.getJSONObject("credentials");

                                                final String fileName = jObj.getString("filename");
                                                final String mimetype = jObj.getString("mimetype");
                                                final String key = jObj.getString("key");
                                                final String signature = jObj.getString("signature");
                                                final String policyBase64 = jObj.getString("policy_base64");
                                                // The size is read after the write above, so it is
                                                // the scaled size.
                                                final long fileSize = pictureFile.length();

                                                Log.v(TAG, "Uploaded file name: " + fileName);

                                                // The task is built and started through mHandler
                                                // rather than directly inside this response
                                                // callback.
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PutOrderFilesTask putOrderFilesTask = new PutOrderFilesTask(
                                                                activity, contentUri, fileName, mimetype, fileSize, key,
                                                                signature, policyBase64) {
                                                            @Override
                                                            public void onProgressUpdate(Long progress) {
                                                                ProgressBar pb = mDialog.getProgressBar();
                                                                // The Long progress value is cut to an int before it
                                                                // reaches the dialog's progress bar.
                                                                pb.setProgress(progress.intValue());
                                                            }

                                                            @Override
                                                            public void onComplete(String url) {
                                                                // The same dialog is handed on, so addBankAccount's
                                                                // success or error runnable finishes this flow.
                                                                addBankAccount(url, mDialog, activity);
                                                            }

                                                            @Override
                                                            public void onFailure(Throwable t, Map data) {
                                                                CrashlyticsWrapper.logException("Upload to S3 was interrupted: " + data.toString(), t);
                                                                t.printStackTrace();
                                                                trackError("Failed to upload cheque image");
                                                                activity.runOnUiThread(getErrorRunnable("The upload was interrupted"));
                                                            }
                                                        };
                                                        putOrderFilesTask.execute("");
                                                    }
                                                });

                                            } catch (JSONException e) {
                                                CrashlyticsWrapper.logException("Error applying S3 upload policy", e);
                                                e.printStackTrace();
                                                errorOccurred = true;
                                            }

                                            // Reached only on a JSON parse failure.
                                            if (errorOccurred) {
                                                activity.runOnUiThread(getErrorRunnable(null));
                                            }
                                        } else {
                                            activity.runOnUiThread(getErrorRunnable(null));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t, JSONObject errorResponse) {
                                        CrashlyticsWrapper.logException("[API Web call failure] getUploadPolicy()", errorResponse, t);
                                        t.printStackTrace();
                                        // The parsed reason is only logged as an analytics event;
                                        // the dialog itself gets a null message.
                                        String defaultMsg = getResources().getString(R.string.dialog_default_error);
                                        String errorReason = KashApi.getApi().getErrorReason(errorResponse, defaultMsg);
                                        trackError(errorReason);
                                        activity.runOnUiThread(getErrorRunnable(null));
                                    }

                                    @Override
                                    public void onFailure(Throwable t, String errorResponse) {
                                        CrashlyticsWrapper.logException("[API Web call failure] getUploadPolicy(): " + errorResponse, t);
                                        t.printStackTrace();
                                        trackError(errorResponse);
                                        activity.runOnUiThread(getErrorRunnable(null));
                                    }
                                })
                        );
                    }
                };
                // After takePicture the camera preview stops, so it is restarted whenever the
                // dialog goes away, letting the user take another photo.
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mCamera.startPreview();
                    }
                });
                mDialog.show();
            }
        };

        mCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackCapture();
                // A tap while the dialog is up is still tracked by trackCapture above but does
                // nothing else.
                if (mDialog != null && mDialog.isShowing()) {
                    // Ignore -- this could happen if the auto-focus takes a long time
                    // in front of the user
                    return;
                }
                // The flag is cleared before autoFocus so that repeated taps cannot queue
                // overlapping captures. It is set again after the picture is saved or on failure.
                // Without a camera (in use or absent at resume) a tap does nothing.
                if (mCamera != null && getIsSafeForCamera()) {
                    setIsSafeForCamera(false);
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            try {
                                Log.v(TAG, "Auto-focus result: " + success);
                                // Null shutter and raw callbacks mean only the JPEG data reaches
                                // mPicture.
                                camera.takePicture(null, null, mPicture);
                            }
                            catch(Exception ex) {
                                CrashlyticsWrapper.logException("Camera failed to auto-focus", ex);
                                ex.printStackTrace();
                                // Without this reset a failed capture would leave the flag false
                                // and block every later tap until the next resume.
                                setIsSafeForCamera(true);
                                // TODO: Show dialog?
                            }
                        }
                    });
                }
            }
        });

        mEditImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the caller with manualEntry=true and no camera data, choosing manual
                // entry instead of a photo.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("manualEntry", true);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });

        // Show the instructions initially
        setInstructionsVisibility(true);

        mHelpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the overlay: if it is visible it is hidden, and otherwise it is shown,
                // with the help icon background swapped to match.
                boolean isShown = (mInstructionsLayout.getVisibility() == View.VISIBLE);
                setInstructionsVisibility(!isShown);
            }
        });

        trackAddViaCamera();
    }

    private void setInstructionsVisibility(boolean isShown) {
        if (isShown) {
            mInstructionsLayout.setVisibility(View.VISIBLE);
            mHelpImageView.setBackgroundResource(R.drawable.help_button_reverse_selector);
        }
        else {
            mInstructionsLayout.setVisibility(View.GONE);
            mHelpImageView.setBackgroundResource(R.drawable.help_button_selector);
        }
    }

    /**
     * Caps the longer side at 1024 pixels and keeps the aspect ratio; a square image takes the
     * width branch. E.g. 3264x2448 gives ratio 1024/3264 ≈ 0.3137, height (int)(2448 × 0.3137) =
     * 768, so 1024x768; a portrait 2448x3264 becomes 768x1024. An image already within 1024
     * returns the original bytes without re-encoding.
     */
    private byte[] scaleImage(byte[] imageData) {
        // Convert byte array to Bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Log.v(TAG, "Width: " + bitmap.getWidth() + " Height: " + bitmap.getHeight());

        int newHeight;
        int newWidth;
        double scaleRatio;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            // Reduce width to 1024
            if (bitmap.getWidth() <= 1024) {
                // No need to scale
                return imageData;
            }

            scaleRatio = 1024.0 / bitmap.getWidth();
            newHeight = (int)(bitmap.getHeight() * scaleRatio);
            newWidth = 1024;
        }
        else {
            // Reduce height to 1024
            if (bitmap.getHeight() <= 1024) {
                // No need to scale
                return imageData;
            }

            scaleRatio = 1024.0 / bitmap.getHeight();
            newHeight = 1024;
            newWidth = (int)(bitmap.getWidth() * scaleRatio);
        }

        // Scale Bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

        // Convert the Bitmap back to a JPEG byte array
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        // Re-encoded at JPEG quality 100, so only the pixel count shrinks the data.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayStream);
        byte[] scaledImageData = byteArrayStream.toByteArray();

        return scaledImageData;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Create an instance of Camera
        mCamera = getCameraInstance();

        // Create our Preview view and set it as the content of our activity
        if (mCamera != null) {
            mPreview = new CameraPreview(this, mCamera);
            mCameraPreviewLayout.addView(mPreview);
        }

        // It's ready to take pictures
        setIsSafeForCamera(true);
    }

    @Override
    public void onPause() {
        // The preview view is removed so that the next onResume can add a new one for the newly
        // opened camera.
        if (mPreview != null) {
            mCameraPreviewLayout.removeView(mPreview);
        }

        // release the camera immediately on pause event
        if (mCamera != null) {
            mCamera.release();
        }

        super.onPause();
    }

    /** A safe way to get an instance of the Camera object. */
    private static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
            CrashlyticsWrapper.logException("Failed to get the camera instance", e);
            e.printStackTrace();
            // TODO: Show dialog?
        }

        // Set to largest available picture size
        if (c != null) {
            try {
                Camera.Parameters params = c.getParameters();
                Camera.Size size = getLargestSize(params);
                params.setPictureSize(size.width, size.height);
                c.setParameters(params);
            }
            catch (RuntimeException e) {
                CrashlyticsWrapper.logException("Setting picture size failed", e);
                e.printStackTrace();
            }

            try {
                Camera.Parameters params = c.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                c.setParameters(params);
            }
            catch (RuntimeException e) {
                CrashlyticsWrapper.logException("Setting continuous auto-focus failed. Feature may not be available for this device", e);
                e.printStackTrace();
            }
        }

        return c; // returns null if camera is unavailable
    }

    /**
     * Picks by width alone; among equal widths the earlier entry wins. E.g. sizes 640x480,
     * 3264x2448, 1920x1080 give 3264x2448. The supported list must be non-empty, since the first
     * entry is read unchecked.
     */
    private static Camera.Size getLargestSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        Camera.Size largestSoFar = sizes.get(0);
        for (int index = 0; index < sizes.size(); index++) {
            if (sizes.get(index).width > largestSoFar.width) {
                largestSoFar = sizes.get(index);
            }
        }
        Log.v(TAG, "[Largest supported size] Width: " + largestSoFar.width + " Height: " + largestSoFar.height);
        return largestSoFar;
    }

    /** Create a File for saving an image */
    private File getOutputImageFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Null when the app's external files directory is not available, for example when shared
        // storage is not mounted.
        if (mediaStorageDir == null) {
            return null;
        }

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (! mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory: " + mediaStorageDir.getAbsolutePath());
                // TODO: Show dialog?
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "IMG_"+ timeStamp +".jpg";

        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);

        return mediaFile;
    }

    /**
     * Registers a bank account from the uploaded image URL. On success the returned account id and
     * name are stored through SettingsWrapper before the dialog's success runnable runs; a
     * response without "account", "id" or "name" shows an error instead and stores nothing.
     */
    private void addBankAccount(final String imageUrl, final ProgressDialog dialog, final Activity activity) {
        Settings settings = KashApplication.getSettings();
        KashApi.getApi().addBankAccount(settings.getUserId(), settings.getSharedSecret(), imageUrl,
                new ApiResponseHandler(dialog, new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject jAccount = response.getJSONObject("account");
                            String accountId = jAccount.getString("id");
                            String bankName = jAccount.getString("name");
                            SettingsWrapper.addNewBankAccount(accountId, bankName);
                        } catch (JSONException e) {
                            CrashlyticsWrapper.logException("Failed to parse JSON response for addBankAccount()", e);
                            e.printStackTrace();
                            activity.runOnUiThread(dialog.getErrorRunnable("Error handling response from Kash"));
                            return;
                        }

                        activity.runOnUiThread(dialog.getSuccessRunnable());
                    }

                    @Override
                    public void onFailure(Throwable t, JSONObject errorResponse) {
                        CrashlyticsWrapper.logException("[API Web call failure] addBankAccount()", errorResponse, t);
                        t.printStackTrace();
                        String defaultMsg = getResources().getString(R.string.dialog_default_error);
                        String errorReason = KashApi.getApi().getErrorReason(errorResponse, defaultMsg);
                        trackError(errorReason);
                        activity.runOnUiThread(dialog.getErrorRunnable(errorReason));
                    }

                    @Override
                    public void onFailure(Throwable t, String errorResponse) {
                        CrashlyticsWrapper.logException("[API Web call failure] addBankAccount(): " + errorResponse, t);
                        t.printStackTrace();
                        String text = null;
                        // An empty error text becomes a null message, leaving the dialog to show
                        // its own default.
                        if (!errorResponse.isEmpty()) {
                            text = errorResponse;
                        }
                        trackError(errorResponse);
                        activity.runOnUiThread(dialog.getErrorRunnable(text));
                    }
                })
        );
    }

    /**
     * Both accessors lock this activity instance while reading or writing the static flag.
     */
    private synchronized boolean getIsSafeForCamera() {
        return mIsSafeToTakePicture;
    }

    private synchronized void setIsSafeForCamera(boolean isSafe) {
        mIsSafeToTakePicture = isSafe;
    }

    @Override
    public boolean active() {
        return true;
    }

    private void trackAddViaCamera() {
        MixpanelUtils.getInstance(this).track("app-add-bank-via-camera");
    }

    private void trackCapture() {
        MixpanelUtils.getInstance(this).track("app-add-bank-via-camera-capture");
    }

    /**
     * Sends the failure reason with the final-step failure event; a put failure is only printed
     * and the event still goes out.
     */
    private void trackError(String reason) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("reason", reason);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-add-bank-final-step-fail", properties);
    }

    /**
     * Records how the final step was confirmed; the only caller passes "via camera".
     */
    private void trackConfirm(String notes) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("notes", notes);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-add-bank-final-step-confirm", properties);
    }
}
