/*
 * A test harness that runs the app in Robolectric the way a device does. pointAtStandIn starts
 * ApiStandIn and writes its host and port into the api_host preference. launch builds Root with
 * the launcher intent, and follow brings up each started activity until the wanted class appears.
 * All waiting goes through idleUntil, which pumps the main looper and sleeps in real time, with a
 * 20-second limit. The other helpers read screen text, find views by class or draw the window to a
 * PNG, and other tests reuse them.
 */
package com.pellavan.mosaic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavan.mosaic.app.Root;
import com.pellavan.mosaic.books.ListOfBooks;
import com.pellavan.mosaic.stubs.ApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in Robolectric, its host here, the way Android starts it: the API stand-in on
 * this machine, the app's environment pointed at it by the api_host setting, Root launched with
 * the MAIN/LAUNCHER intent, and each activity it starts brought up in turn until the book list
 * shows. Prints the text on screen and writes target/start.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public final StandIn mServer = new StandIn();

    @Test
    public void start() throws Exception {
        Activity books = launch();
        System.out.println("Showing " + books.getClass().getSimpleName() + ":");
        System.out.println(screenText(books));
        File png = new File("target/start.png");
        screenshot(books, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The API stand-in for each test of a class ({@code @Rule}), the app's environment pointed at it. */
    public static class StandIn extends ExternalResource {
        private ApiStandIn mServer;

        @Override
        protected void before() throws Exception {
            mServer = pointAtStandIn();
        }

        @Override
        protected void after() {
            mServer.stop();
        }

        public ApiStandIn get() {
            return mServer;
        }
    }

    /** Starts the API stand-in and points the app's environment at it. */
    public static ApiStandIn pointAtStandIn() throws Exception {
        ApiStandIn server = ApiStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("api_host", server.hostAndPort()).commit();
        return server;
    }

    /** Launches Root as the launcher does and follows it until ListOfBooks shows. */
    public static ListOfBooks launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Root.class);
        // setup creates, starts, resumes and shows Root. follow then takes over from the first
        // activity that Root starts.
        return follow(Robolectric.buildActivity(Root.class, intent).setup().get(), ListOfBooks.class);
    }

    /** Brings up each activity that is started, as Android would, until one of the given class shows. */
    public static <T extends Activity> T follow(Activity from, final Class<T> target) {
        Activity current = from;
        // Follows at most ten started activities, so a chain that never reaches the target fails
        // instead of looping. Each step can wait up to 20 seconds in nextStarted.
        for (int i = 0; i < 10; i++) {
            current = start(nextStarted());
            if (target.isInstance(current)) {
                // A short extra idle lets work posted during the target's resume land before the
                // activity is returned.
                idle();
                return target.cast(current);
            }
        }
        throw new AssertionError("never reached " + target.getSimpleName() + ", stopped at " + current);
    }

    /** The next activity that the app starts, once it has started one. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one start.
        // The array carries the intent out of the lambda.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next start of a service of this class that the app asked for, once it has asked. */
    public static Intent startedService(Class<?> service) {
        final Intent[] started = new Intent[1];
        idleUntil(() -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Starts of other services are consumed and skipped while waiting for this one.
            return started[0] != null && started[0].getComponent().getClassName().equals(service.getName());
        });
        return started[0];
    }

    /** Runs a service as Android does: brought up, started, and destroyed once it has stopped itself. */
    public static void runService(Class<? extends Service> type, Intent intent) {
        // Passes flags 0 and start id 1. It then waits until the service stops itself, and only
        // after that destroys it, as the system would.
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Creates, starts and resumes the activity that an intent names. */
    public static Activity start(Intent intent) {
        try {
            // The activity class comes from the intent's explicit component, so the intent must
            // name one.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** As start(Intent), giving the controller for what Android does to the activity later. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // postCreate runs between start and resume, in the order the framework uses for these
        // callbacks.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        // A screen's opening progress animation runs on the clock, which stands still while the
        // looper idles: a second passes before the window shows, as it would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // visible() attaches the window, so the decor view is laid out and can be read, searched
        // and drawn.
        return controller.visible();
    }

    /** Runs the main looper, letting background work (Volley, AsyncTasks) finish, until done holds. */
    public static void idleUntil(Callable<Boolean> done) {
        // The limit is measured in wall time, not looper time, because the condition may depend on
        // real threads.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                // The sleep gives background threads real time between looper passes.
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a short while so that posted and background work lands. */
    public static void idle() {
        final long end = System.currentTimeMillis() + 300;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits about 300 ms of wall time while pumping the looper.
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** Runs a blocking call off the main thread while the main looper delivers its answer. */
    public static <T> T await(Callable<T> blocking) throws Exception {
        FutureTask<T> task = new FutureTask<T>(blocking);
        new Thread(task).start();
        // Polling isDone while idling lets the main looper deliver the answers that the call on
        // the other thread is blocked on.
        idleUntil(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // If the cause is an Exception it is rethrown as it is, so the caller sees the
            // original failure. An Error cause stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The text of every visible TextView on the activity's screen, a line each. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden or gone view skips its whole subtree. Starting at the decor view means every
        // ancestor's visibility is applied too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line. Buttons are TextViews, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** The first view of the class in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Walks depth first, children in order, so the result is the earliest match in pre-order,
        // the given view itself included.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view that is not laid out yet has size 0, and createBitmap rejects a zero size, hence
        // the 1-pixel minimum.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is missing. The result is not checked, so a folder that already
        // exists is fine.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
