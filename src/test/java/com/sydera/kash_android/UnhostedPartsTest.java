/*
 * Hosts fragments and dialogs in a bare Activity so they can be tested without the screens that
 * would contain them. host() adds a fragment to the activity's content view and runs the
 * transaction at once, so its views can be found right after. The calls list records listener and
 * override callbacks in order, and each test checks it as a string. JUnit makes a new instance per
 * test, so the list starts empty each time.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydera.kash_android.controls.dialogs.ExecutionWithSuccessButtonDialog;
import com.sydera.kash_android.controls.dialogs.GoToUpdateUserDialog;
import com.sydera.kash_android.controls.logos.KashLogoCustomFragment;
import com.sydera.standin.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parts no screen hosts yet, each hosted here in a plain activity.
 */
public class UnhostedPartsTest extends AppTestBase {
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void userDetailsFragmentSavesThroughItsDialog() throws Exception {
        final StandInServer.User user = TestUsers.activated();
        UserDetailsFragment fragment = new UserDetailsFragment();
        // Records when the fragment reports its action as complete; the list is expected to hold
        // this once, after the dialog closes.
        fragment.setOnActionCompleteListener(() -> calls.add("complete"));
        Activity host = host(fragment);
        assertEquals("Ada", ((EditText) host.findViewById(R.id.firstNameEditText)).getText().toString());

        ((EditText) host.findViewById(R.id.lastNameEditText)).setText("Hopper");
        ((EditText) host.findViewById(R.id.emailEditText)).setText("ada.hopper@example.com");
        host.findViewById(R.id.saveButton).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("the success view", () -> dialog.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE);
        // When the success view shows, the server already holds the new last name while settings
        // still hold the old one.
        assertEquals("Hopper", user.lname);
        assertEquals("Lovelace", settings().getUserLastName());

        // Two seconds of main-looper time let the success dialog close itself. After that,
        // settings carry the new values and the listener has run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertEquals("Hopper", settings().getUserLastName());
        assertEquals("ada.hopper@example.com", settings().getUserEmail());
        assertEquals("[complete]", calls.toString());
    }

    @Test
    public void manageSpendingFragmentShowsTheDailyLimit() {
        // 250f is shown as dollars with two decimals, $250.00.
        settings().setMoneyLimit(250f);
        Activity host = host(new ManageSpendingFragment());
        assertEquals("$250.00", ((TextView) host.findViewById(R.id.spendingLimitTextView)).getText().toString());
    }

    @Test
    public void kashLogoScalesItsLetters() {
        KashLogoCustomFragment logo = new KashLogoCustomFragment();
        // scaleSize is called before the fragment is hosted, so the scale must apply when its
        // views are created; the later call applies to views already shown.
        logo.scaleSize(0.5);
        Activity host = host(logo);
        TextView k = (TextView) host.findViewById(R.id.kTextView), ash = (TextView) host.findViewById(R.id.ashTextView);
        float density = host.getResources().getDisplayMetrics().scaledDensity;
        // The expected sizes fit base text sizes of 45 and 37 scaled pixels: at 2 they give 90 and
        // 74, and at 0.5 they give 22.5 and 18.5, which are expected here as 22 and 18.
        assertEquals(22 * density, k.getTextSize(), 0.01);
        assertEquals(18 * density, ash.getTextSize(), 0.01);

        logo.scaleSize(2);
        // Getting 90 and 74 after an earlier 0.5 means each scale works from the base size, not
        // from the previous result.
        assertEquals(90 * density, k.getTextSize(), 0.01);
        assertEquals(74 * density, ash.getTextSize(), 0.01);
    }

    @Test
    public void dialogsShowAndCallBack() {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous dialog's execute() refer to the dialog itself,
        // which a local variable cannot do in its own initializer.
        final ExecutionWithSuccessButtonDialog[] execution = new ExecutionWithSuccessButtonDialog[1];
        execution[0] = new ExecutionWithSuccessButtonDialog(host, "Sending...", "Sent") {
            @Override
            protected void execute() {
                calls.add("execute");
                // Posting the success runnable switches the dialog to its success view, and idle()
                // below runs it.
                host.runOnUiThread(execution[0].getSuccessRunnable());
            }

            @Override
            protected void onSuccessButtonPress() {
                calls.add("success button");
            }
        };
        execution[0].show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, execution[0].findViewById(R.id.successLayout).getVisibility());
        assertEquals("Sent", ((TextView) execution[0].findViewById(R.id.successTextView)).getText().toString());
        execution[0].findViewById(R.id.successButton).performClick();
        // The success button calls onSuccessButtonPress and also leaves the dialog no longer
        // showing.
        assertFalse(execution[0].isShowing());

        GoToUpdateUserDialog update = new GoToUpdateUserDialog(host);
        update.setOnOkButtonClickedListener(() -> calls.add("go"));
        update.show();
        update.findViewById(R.id.goButton).performClick();
        // Unlike the success button, go calls its listener but leaves this dialog open.
        assertTrue(update.isShowing());
        assertEquals("[execute, success button, go]", calls.toString());
    }

    private static Activity host(Fragment fragment) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // android.R.id.content is the activity's root container, and executePendingTransactions
        // makes the fragment's views exist before host() returns.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getFragmentManager().executePendingTransactions();
        return host;
    }
}
