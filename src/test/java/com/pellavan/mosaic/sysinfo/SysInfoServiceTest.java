/*
 * Checks the retry cycle of SysInfoService. The API host is pointed at a closed port so the
 * device-info POST fails, and run() starts the service from a given Intent, lets its delay pass
 * and returns the Intent of its next start. The delay grows from 1 to 2 while the parameters carry
 * over unchanged. Once a live server answers, the cycle ends, and repeated retries must not add
 * request threads.
 */
package com.pellavan.mosaic.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.NetworkDispatcher;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.stubs.ApiStandIn;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The book list reports the device to the API; a failed report is tried again later. */
@RunWith(RobolectricTestRunner.class)
public class SysInfoServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void failedDeviceInfoPostIsRetriedLater() throws Exception {
        // Port 0 picks a free port; closing the socket at the end of the block leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putString("api_host", "127.0.0.1:" + closed.getLocalPort()).commit();
        }
        Start.launch();
        Intent first = Start.startedService(SysInfoService.class);
        Intent retry = run(first);
        assertEquals(1, retry.getLongExtra("SysInfoService.delay", 0));
        assertEquals(first.getSerializableExtra("SysInfoService.parameters"), retry.getSerializableExtra("SysInfoService.parameters"));
        retry = run(retry);
        assertEquals(2, retry.getLongExtra("SysInfoService.delay", 0));

        ApiStandIn server = Start.pointAtStandIn();
        try {
            // Empties the queue of stopped services left by earlier runs, so the stop awaited
            // below belongs to this run.
            while (shadowOf(mApp).getNextStoppedService() != null) {
            }
            Robolectric.buildService(SysInfoService.class, retry).create().startCommand(0, 1);
            // 2 ms is the delay carried by the second retry, asserted above.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            Intent[] stopped = new Intent[1];
            Start.idleUntil(() -> (stopped[0] = shadowOf(mApp).getNextStoppedService()) != null);
            // The answer ends the cycle: the service is stopped and not started again.
            assertNull(stopped[0].getExtras());
            assertNull(shadowOf(mApp).getNextStartedService());
        } finally {
            server.stop();
        }
    }

    @Test
    public void retriesStartNoNewRequestThreads() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putString("api_host", "127.0.0.1:" + closed.getLocalPort()).commit();
        }
        Start.launch();
        Intent retry = run(Start.startedService(SysInfoService.class));
        // Volley's NetworkDispatcher is a Thread. Counting the live ones after the first retry and
        // again after two more shows that later retries start no new dispatcher threads.
        long threads = networkThreads();
        run(run(retry));
        assertEquals(threads, networkThreads());
    }

    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    // Starts the service as Android would, lets its delay pass, and returns its next start.
    private Intent run(Intent start) {
        Robolectric.buildService(SysInfoService.class, start).create().startCommand(0, 1);
        // A missing delay extra counts as 0, as it does for the first start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start.getLongExtra("SysInfoService.delay", 0)));
        return Start.startedService(SysInfoService.class);
    }
}
