/*
 * Launches the app with no prior state and checks the book list's welcome state. Both entry
 * buttons must be visible, every line of the home_description array must appear somewhere in the
 * screen text, and the pager must have at least one page.
 */
package com.pellavan.mosaic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.books.ListOfBooks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts from Root's launcher intent and shows a new user the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Test
    public void launcherIntentShowsWelcomeScreenToNewUser() {
        ListOfBooks books = Start.launch();
        assertEquals(View.VISIBLE, books.findViewById(R.id.create_album).getVisibility());
        assertEquals(View.VISIBLE, books.findViewById(R.id.have_albums).getVisibility());
        String text = Start.screenText(books);
        // Each description is also the assertion message, so a failure names the line that is
        // missing.
        for (String description : books.getResources().getStringArray(R.array.home_description)) {
            assertTrue(description, text.contains(description));
        }
        assertTrue(((ViewPager) books.findViewById(R.id.view_pager)).getAdapter().getCount() > 0);
    }
}
