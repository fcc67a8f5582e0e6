/*
 * Drives the PlataAvisos plugin through Start.call against a local HTTP server that plays the
 * notices API, and reads back what it posts and schedules from Robolectric's shadows and the test
 * WorkManager. The server records each request and answers with a status that the tests set, so
 * one run can check registration, scheduling, posting, tap links, failed polls and unregistering.
 * The static server state is shared by every test, so launch() resets it before each one.
 */
package com.selsavo.plata;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

    /**
     * Expected lines from posted(), sorted. The server's item 2 has a null link and item 3 has
     * neither body nor link, yet both are expected to open /avisos, and item 3 is expected with
     * empty text.
     */
    private static final List<String> NOTICES = Arrays.asList(
        "plata_anuncios Aviso: Hola -> .MainActivity /avisos",
        "plata_anuncios Otro:  -> .MainActivity /avisos",
        "plata_anuncios Pago: Recibido -> .MainActivity /pagos/1");
    /**
     * Filled on the server's thread with "METHOD URI token" for each request, and drained by the
     * test thread.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private static volatile int status;

    // The notices API on this machine, set in plata.api before AvisosWorker reads it.
    static {
        try {
            // Port 0 takes any free port, which is read back when plata.api is set.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // HttpServer matches contexts by path prefix, so both GET .../pending and DELETE on
            // the device path reach this handler.
            server.createContext("/api/notifications/device", exchange -> {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Device-Token"));
                byte[] body = ("{\"items\":[{\"id\":\"1\",\"title\":\"Pago\",\"body\":\"Recibido\",\"link\":\"/pagos/1\"},"
                    + "{\"id\":\"2\",\"title\":\"Aviso\",\"body\":\"Hola\",\"link\":null},{\"id\":\"3\",\"title\":\"Otro\"}]}")
                    .getBytes(UTF_8);
                // The same body goes out whatever the status, so a failed poll still receives the
                // notices and must ignore them.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("plata.api", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private MainActivity app;

    @Before
    public void launch() {
        // Gives each test a fresh test WorkManager before the activity starts.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        app = Start.launch(new Intent());
        // The static status and requests outlive each test, so they are reset here.
        status = 200;
        requests.clear();
    }

    private JSONObject call(String method, String options) throws Exception {
        // A rejected call has no "resolved" key, so getJSONObject throws and fails the test.
        return Start.call(app, "PlataAvisos", method, options).getJSONObject("resolved");
    }

    private boolean registered() throws Exception {
        return call("status", "{}").getBoolean("registered");
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<String> posted() {
        List<String> posted = new ArrayList<>();
        for (Notification note : notifications()) {
            // The Intent that the PendingIntent wraps, i.e. what a tap would start.
            Intent tap = shadowOf(note.contentIntent).getSavedIntent();
            posted.add(note.getChannelId() + " " + note.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + note.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                + tap.getComponent().getShortClassName() + " " + tap.getStringExtra(AvisosWorker.LINK));
        }
        // Natural order, so the comparison doesn't depend on posting order.
        posted.sort(null);
        return posted;
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("plata-avisos").get();
    }

    @Test
    public void registerSchedulesThePollEveryFifteenMinutesOnce() throws Exception {
        call("register", "{\"token\":\"t1\"}");
        assertTrue(registered());
        WorkInfo scheduled = work().get(0);
        assertEquals(TimeUnit.MINUTES.toMillis(15), scheduled.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, scheduled.getConstraints().getRequiredNetworkType());
        // A second register with a new token must keep the existing work, with the same id, rather
        // than add or replace it.
        call("register", "{\"token\":\"t2\"}");
        assertEquals(1, work().size());
        assertEquals(scheduled.getId(), work().get(0).getId());
    }

    @Test
    public void pollNowPostsEachNoticeAndItsTapBringsTheLink() throws Exception {
        call("register", "{\"token\":\"t1\"}");
        call("pollNow", "{}");
        assertEquals("GET /api/notifications/device/pending t1", requests.poll());
        assertEquals(NOTICES, posted());

        Notification note = notifications().get(0);
        // Firing the PendingIntent records the started activity; feeding it to onNewIntent plays
        // the tap reaching the running activity.
        note.contentIntent.send();
        app.onNewIntent(shadowOf(app.getApplication()).getNextStartedActivity());
        assertEquals(shadowOf(note.contentIntent).getSavedIntent().getStringExtra(AvisosWorker.LINK),
            call("takeLink", "{}").get("link"));
    }

    @Test
    public void thePeriodicWorkPostsTheNotices() throws Exception {
        call("register", "{\"token\":\"t1\"}");
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // With both constraints and period delay met, the test driver runs the periodic worker
        // once.
        driver.setAllConstraintsMet(work().get(0).getId());
        driver.setPeriodDelayMet(work().get(0).getId());
        assertEquals(NOTICES, posted());
    }

    @Test
    public void failedPollsPostNothing() throws Exception {
        // With no token registered yet, pollNow must send no request at all.
        call("pollNow", "{}");
        assertNull(requests.poll());

        call("register", "{\"token\":\"t1\"}");
        status = 202; // not 200, though it carries the notices
        call("pollNow", "{}");
        assertTrue(registered());
        status = 200;
        // The count check below covers the 202 poll and this denied-permission poll together.
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("pollNow", "{}");
        assertEquals(0, notifications().size());

        status = 401;
        call("pollNow", "{}");
        // A 401 answer drops the registration.
        assertFalse(registered());
    }

    @Test
    public void unregisterForgetsTheTokenAndTellsTheServer() throws Exception {
        call("register", "{\"token\":\"t1\"}");
        call("unregister", "{}");
        assertFalse(registered());
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
        // The DELETE may arrive from another thread after unregister resolves, so this waits up to
        // ten seconds.
        assertEquals("DELETE /api/notifications/device t1", requests.poll(10, TimeUnit.SECONDS));
    }
}
