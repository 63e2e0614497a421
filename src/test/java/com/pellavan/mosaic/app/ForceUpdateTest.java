/*
 * Checks that a server answer demanding an update blocks the app. The test sets a forced update on
 * the rule's server, launches to the book list, taps create and waits for the create screen to
 * show an alert. It checks that the create screen owns the dialog, checks its title and message,
 * and checks that it can't be cancelled. It then presses the positive button and expects a view
 * intent for the given link, with the create screen finishing.
 */
package com.pellavan.mosaic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.books.CreateMosaic;
import com.pellavan.mosaic.books.ListOfBooks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shop can require an update: a project answer that says so blocks the app with a notice. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {
    /**
     * JUnit makes a new test instance for each test, so the forced update set in one test stays in
     * that test.
     */
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Test
    public void forcedUpdateShowsTheBlockingDialog() {
        // Set before anything is launched, so no answer the app gets during the test comes before
        // it.
        mServer.get().forceUpdate("market://details?id=com.pellavan.mosaic", "Update needed", "This version is too old.", "Update");
        ListOfBooks books = Start.launch();
        books.findViewById(R.id.create_album).performClick();
        CreateMosaic create = Start.follow(books, CreateMosaic.class);
        // The dialog arrives asynchronously, so the test polls with idleUntil rather than reading
        // it right after follow.
        Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's context wraps an activity; unwrapping to the base context shows that the
        // create screen, not the book list, owns it.
        assertEquals(create, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertTrue(dialog.isShowing());
        assertEquals("Update needed", shadowOf(dialog).getTitle().toString());
        assertEquals("This version is too old.", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // Idling after the click lets its handler start the update intent and finish the screen
        // before either is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=com.pellavan.mosaic", update.getDataString());
        assertTrue(create.isFinishing());
    }
}
