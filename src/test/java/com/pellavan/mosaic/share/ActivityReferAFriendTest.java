/*
 * Sets up a promo credit on the server and fake share targets, starts the refer-a-friend screen,
 * and idles until its views fill in. The first test checks the link text and how it is shown, the
 * formatted balance, copy-on-click and the share chooser. The second checks that a styled app
 * label leaves the chooser's targets and their order unchanged. Each test registers its code and
 * share apps itself before starting the screen.
 */
package com.pellavan.mosaic.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.method.TransformationMethod;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.RootLinksTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The refer-a-friend screen: the referral link to copy or share, and the credit balance. */
@RunWith(RobolectricTestRunner.class)
public class ActivityReferAFriendTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void showsReferralLinkAndBalance() {
        mServer.get().addPromoCode("FRIEND25", 2500);
        // Redeeming the link for FRIEND25 credits 2500; the balance check below expects $25.00, so
        // the amount is in cents.
        RootLinksTest.redeem("http://photobook.example/r/promo/FRIEND25");
        // Three apps answer a plain-text send, in this order. The assertions below show that the
        // first becomes the chooser's target, Notes is left out, and Gmail is the one extra
        // choice.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (String[] app : new String[][] {{"com.whatsapp", "WhatsApp"}, {"com.example.notes", "Notes"}, {"com.google.android.gm", "Gmail"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[0] + ".Share";
            info.nonLocalizedLabel = app[1];
            shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(send, info);
        }

        ActivityReferAFriend refer = (ActivityReferAFriend) Start.start(new Intent(mApp, ActivityReferAFriend.class));
        TextView link = (TextView) refer.findViewById(R.id.share_link);
        TextView balance = (TextView) refer.findViewById(R.id.current_balance);
        // Both views start empty and fill in later, so the test idles until each has text instead
        // of reading them right after the start.
        Start.idleUntil(() -> link.getText().length() > 0 && balance.getText().length() > 0);
        assertTrue(link.getText().toString().startsWith("https://bnc.example/"));
        // The button shows the link in its own letter case, not the theme's capitals.
        TransformationMethod shown = link.getTransformationMethod();
        // With no transformation, the raw text is compared with itself. Otherwise the transformed
        // text must equal the raw link, so an all-caps transformation would fail here.
        assertEquals(link.getText().toString(), (shown == null ? link.getText() : shown.getTransformation(link.getText(), link)).toString());
        assertEquals(refer.getString(R.string.current_balance_amount, "$25.00"), balance.getText().toString());

        // Tapping the link copies its exact text to the clipboard and shows a toast.
        link.performClick();
        assertEquals(link.getText(), ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
        assertEquals(refer.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        refer.findViewById(R.id.share_with_contacts).performClick();
        // The chooser's main intent targets WhatsApp and carries the link as its text; the other
        // offered apps arrive as initial intents.
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", target.getPackage());
        assertEquals(link.getText().toString(), target.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.google.android.gm", ((Intent) others[0]).getPackage());
    }

    @Test
    public void shareListsAppsWithAStyledLabelInOrder() {
        mServer.get().addPromoCode("FRIEND25", 2500);
        RootLinksTest.redeem("http://photobook.example/r/promo/FRIEND25");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The mail app's label comes styled, as some apps give theirs.
        SpannableString styled = new SpannableString("Gmail");
        // Only the first letter is bold, so the label is a Spanned rather than a String, while its
        // text still reads Gmail.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, 0);
        // Object rows let the label column hold either a String or the SpannableString, which is
        // cast back to CharSequence below.
        for (Object[] app : new Object[][] {{"com.whatsapp", "WhatsApp"}, {"com.google.android.gm", styled}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = (String) app[0];
            info.activityInfo.name = app[0] + ".Share";
            info.nonLocalizedLabel = (CharSequence) app[1];
            shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(send, info);
        }

        ActivityReferAFriend refer = (ActivityReferAFriend) Start.start(new Intent(mApp, ActivityReferAFriend.class));
        TextView link = (TextView) refer.findViewById(R.id.share_link);
        Start.idleUntil(() -> link.getText().length() > 0);
        refer.findViewById(R.id.share_with_contacts).performClick();
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.whatsapp", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.google.android.gm", ((Intent) others[0]).getPackage());
    }
}
