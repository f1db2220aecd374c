package com.sydera.kash_android;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.sydera.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing the profile: saved on the server (names beyond Latin-1 too) and in the
 * settings, then back to Manage; a refusal shows the server's reason.
 */
public class ManageProfileActivityTest extends AppTestBase {

    @Test
    public void savesNamesAndEmailThenReturnsToManage() throws Exception {
        final StandInServer.User user = TestUsers.activated();
        ManageProfileActivity activity = Robolectric.buildActivity(ManageProfileActivity.class).setup().get();
        // The first name comes from what activated() stored in settings, so the form is filled
        // before any edit.
        assertEquals("Ada", ((EditText) activity.findViewById(R.id.firstNameEditText)).getText().toString());

        ((EditText) activity.findViewById(R.id.firstNameEditText)).setText("Анна");
        ((EditText) activity.findViewById(R.id.lastNameEditText)).setText("Hopper");
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("grace@example.com");
        activity.findViewById(R.id.nextButton).performClick();

        // Saving is asynchronous, so the test waits until the new last name reaches settings
        // before it checks the other fields.
        waitFor("the settings", () -> "Hopper".equals(settings().getUserLastName()));
        assertEquals("Анна", settings().getUserFirstName());
        assertEquals("grace@example.com", settings().getUserEmail());
        // The server's user record holds the same three values, including the first name written
        // in Cyrillic.
        assertEquals("Анна Hopper grace@example.com", user.fname + " " + user.lname + " " + user.email);
        assertEquals(ManageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusalShowsTheServersReasonAndKeepsTheSettings() throws Exception {
        StandInServer.User user = TestUsers.activated();
        // With the user gone from the server, the save is refused, and the dialog shows the
        // server's message.
        server.forgetUser(user.id);
        ManageProfileActivity activity = Robolectric.buildActivity(ManageProfileActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.firstNameEditText)).setText("Grace");
        activity.findViewById(R.id.nextButton).performClick();

        waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Unauthorized access", ((TextView) alert.findViewById(R.id.text)).getText().toString());
        // Settings still hold the activated first name, so a refusal writes nothing locally, and
        // no next screen is started.
        assertEquals("Ada", settings().getUserFirstName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
