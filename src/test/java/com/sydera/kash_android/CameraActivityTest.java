/*
 * Drives the cheque step of activation through a Robolectric shadow of the camera that always
 * focuses and returns a fixed-size JPEG, then checks what StandInServer received. capture taps the
 * camera image, runs the main looper and returns the latest dialog, or null when none appeared;
 * tests use it both to follow the upload's progress dialog and to show that nothing started. The
 * first test reaches the camera through the bank list so that the camera's result can be handed
 * back to the bank screen. The other tests build CameraActivity alone and break the upload
 * address, the camera or the pictures folder.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydera.kash_android.activation.ActivationBankActivity;
import com.sydera.kash_android.activation.ActivationPasswordActivity;
import com.sydera.kash_android.controls.dialogs.ProgressDialog;
import com.sydera.kash_android.system.Settings;
import com.sydera.standin.StandInServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A cheque photo is scaled, uploaded to the storage and linked as the bank account; with
 * no camera or nowhere to save the picture, nothing is uploaded.
 */
@Config(shadows = CameraActivityTest.ChequeCamera.class)
public class CameraActivityTest extends AppTestBase {

    /** The device's camera: focuses at once and takes a 2048x1536 JPEG picture, unless in use. */
    @Implements(Camera.class)
    public static class ChequeCamera extends ShadowCamera {
        /**
         * Static, so it outlives a single test; the test that sets it clears it in a finally block
         * so that later tests can still open the camera.
         */
        static boolean sInUse;

        /**
         * The Camera object being shadowed, handed back to each callback as the real camera would
         * hand back itself.
         */
        @RealObject
        private Camera mCamera;

        @Implementation
        protected static Camera open() {
            // Camera.open throws a RuntimeException when the camera is busy, so this takes the app
            // down its failure path.
            if (sInUse) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        /**
         * Reports a successful focus at once, so the picture is taken without waiting.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, mCamera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            // A blank 2048x1536 picture; the first test expects it stored at 1024x768, half the
            // size on each side.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
            jpeg.onPictureTaken(picture.toByteArray(), mCamera);
        }
    }

    /**
     * Kept from openCameraFromBankStep so that the camera screen's result can be delivered back to
     * the bank screen that asked for it.
     */
    private ActivationBankActivity mBankActivity;
    private ShadowActivity.IntentForResult mCameraIntent;

    @Test
    public void chequePhotoIsScaledUploadedAndLinkedThenThePasswordStepOpens() throws Exception {
        StandInServer.User user = TestUsers.registered();
        CameraActivity activity = openCameraFromBankStep();
        ProgressDialog dialog = capture(activity);
        // Waits until the server holds an account for the user, then for the dialog's success
        // layout; at that point the progress bar must read 100.
        waitFor("the account", () -> !user.accounts.isEmpty());
        waitFor("the success state", () -> dialog.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE);
        assertEquals(100, dialog.getProgressBar().getProgress());

        StandInServer.Account account = user.accounts.get(0);
        assertEquals("pending", account.state);
        // The storage key is the part of the image URL from the user's id onward; for example, a
        // URL ending in <id>/x.jpg gives <id>/x.jpg.
        String key = account.chequeImageUrl.substring(account.chequeImageUrl.indexOf(user.id + "/"));
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.files().get(key)));
        assertEquals(1024, stored.getWidth());
        assertEquals(768, stored.getHeight());
        // Linking the account also saves the new account's id in the settings.
        assertEquals(account.id, settings().getBankAccountId());

        // Success finishes the camera screen. Robolectric does not pass its result back by itself,
        // so receiveResult hands it to the bank screen, which then moves on to the password step.
        dialog.findViewById(R.id.successButton).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(mBankActivity).receiveResult(mCameraIntent.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        assertEquals(ActivationPasswordActivity.class.getName(),
                shadowOf(mBankActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Settings.KashState.BankAccountAdded, settings().getKashState());
    }

    @Test
    public void refusedUploadShowsTheErrorState() throws Exception {
        StandInServer.User user = TestUsers.registered();
        // Port 0 lets the system pick a free port, and closing the socket at once leaves an
        // address that refuses connections. The base class sets the property again before the next
        // test.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        System.setProperty("kash.upload.address", "127.0.0.1:" + closed.getLocalPort());

        // The screen is built after the property change, so its upload goes to the closed port.
        ProgressDialog dialog = capture(Robolectric.buildActivity(CameraActivity.class).setup().get());
        waitFor("the error state", () -> dialog.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals("The upload was interrupted",
                ((TextView) dialog.findViewById(R.id.errorDetailsTextView)).getText().toString());
        assertTrue(user.accounts.isEmpty());
    }

    @Test
    public void withTheCameraInUseOrNoPicturesFolderATapUploadsNothing() throws Exception {
        StandInServer.User user = TestUsers.registered();
        // With the camera marked in use, opening it throws and a tap shows no dialog.
        ChequeCamera.sInUse = true;
        try {
            assertNull(capture(Robolectric.buildActivity(CameraActivity.class).setup().get()));
        } finally {
            ChequeCamera.sInUse = false;
        }

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The pictures folder and its parent are deleted, and a plain file is created where the
        // parent was, which leaves nowhere to save the picture. createNewFile returning true shows
        // that the folders were really gone.
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        pictures.delete();
        pictures.getParentFile().delete();
        assertTrue(pictures.getParentFile().createNewFile());
        assertNull(capture(activity));
        assertTrue(user.accounts.isEmpty());
    }

    /** Bank list → a bank without sign-in → cheque intro → its Next starts the camera for a result. */
    private CameraActivity openCameraFromBankStep() throws Exception {
        mBankActivity = Robolectric.buildActivity(ActivationBankActivity.class).setup().get();
        ListView banks = mBankActivity.findViewById(R.id.bankListView);
        // The bank list comes from the server; the test waits for four entries and then picks the
        // first.
        waitFor("the banks", () -> banks.getAdapter() != null && banks.getAdapter().getCount() == 4);
        banks.performItemClick(null, 0, 0);
        // Runs the fragment change from the click at once, so the cheque intro is already in
        // contentLayout when its Next button is looked up.
        mBankActivity.getFragmentManager().executePendingTransactions();
        mBankActivity.getFragmentManager().findFragmentById(R.id.contentLayout).getView()
                .findViewById(R.id.nextButton).performClick();
        mCameraIntent = shadowOf(mBankActivity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), mCameraIntent.intent.getComponent().getClassName());
        // Built from the intent the bank screen started, so the camera screen gets the same
        // extras.
        return Robolectric.buildActivity(CameraActivity.class, mCameraIntent.intent).setup().get();
    }

    private static ProgressDialog capture(Activity activity) {
        // Idling the main looper runs what the tap posted before the dialog is looked up; if no
        // dialog was shown, this returns null.
        activity.findViewById(R.id.cameraImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }
}
