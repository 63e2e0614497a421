package com.pellavan.mosaic.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.books.ListOfBooks;
import com.pellavan.mosaic.sysinfo.SysInfoService;
import com.pellavan.mosaic.view.EditTextWithLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Already ordered?" on the welcome screen asks for the e-mail that the restore link is sent to. */
@RunWith(RobolectricTestRunner.class)
public class AskForEmailTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Test
    public void knownEmailGetsSentScreenAndUnknownOneItsMessage() {
        mServer.get().addAccount("ann@example.com");
        ListOfBooks books = Start.launch();
        // Finishes the device-info service that launching the book list started, so no start-up
        // request is still pending when the email screens are tested.
        reportDevice();

        AskForEmail ask = send(books, "ann@example.com");
        Start.idleUntil(() -> ask.findViewById(R.id.big_check_mark) != null);
        assertEquals(ask.getString(R.string.email_sent), ask.getSupportActionBar().getTitle());

        AskForEmail unknown = send(books, "nobody@example.com");
        // A second AskForEmail is opened from the same book list, and the error dialog is looked
        // up by its fragment tag once the failed lookup returns.
        Start.idleUntil(() -> unknown.getSupportFragmentManager().findFragmentByTag("error-dialog") != null);
        DialogFragment error = (DialogFragment) unknown.getSupportFragmentManager().findFragmentByTag("error-dialog");
        assertEquals(ask.getString(R.string.could_not_find_email_message),
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        // After the failure the send button is enabled again, so another address can be tried from
        // the same screen.
        assertTrue(unknown.findViewById(R.id.send_email_button).isEnabled());
    }

    /** Taps "Already ordered?" and sends the address from the screen it opens. */
    public static AskForEmail send(ListOfBooks books, String email) {
        books.findViewById(R.id.have_albums).performClick();
        AskForEmail ask = Start.follow(books, AskForEmail.class);
        ((EditTextWithLabel) ask.findViewById(R.id.email)).setText(email);
        ask.findViewById(R.id.send_email_button).performClick();
        return ask;
    }

    /** Brings up the device-info service that the book list started, until its post is answered. */
    public static void reportDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the service from the intent the book list started it with, then runs one start
        // command with flags 0 and start id 1, as the system would.
        Robolectric.buildService(SysInfoService.class, Start.startedService(SysInfoService.class)).create().startCommand(0, 1);
        // Drains any stop requests already recorded, so the wait below only sees stops that come
        // after this start command.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        Start.idleUntil(() -> {
            Intent stopped = shadowOf(app).getNextStoppedService();
            // Each poll consumes one recorded stop. A stop intent with extras is passed over, and
            // the wait ends on the first one without extras.
            return stopped != null && stopped.getExtras() == null;
        });
    }
}
