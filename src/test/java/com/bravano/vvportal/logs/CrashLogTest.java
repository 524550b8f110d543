/*
 * Checks that an uncaught exception on the app's executor leaves exactly one crash log file. On
 * Wi-Fi the next start uploads the file to the stub server and deletes it; on mobile data the file
 * stays and nothing is sent. crash() waits for a count of exactly one file, so the crash log
 * directory must be empty when it runs.
 */
package com.bravano.vvportal.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.activity.StartTestBase;
import com.bravano.vvportal.tools.FileTool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

/** An uncaught error leaves a crash log, which the next start uploads on Wi-Fi. */
public class CrashLogTest extends StartTestBase {

    /** An error nobody catches, thrown on one of the app's worker threads. */
    private static File crash() {
        // Nothing catches this exception, so the wait below passes only after the app has written
        // a crash log for it.
        MyApplication.instance.executorService.execute(() -> {
            throw new IllegalStateException("crash for CrashLogTest");
        });
        waitUntil("the crash log", () -> FileTool.getCrashLogDir().listFiles().length == 1);
        return FileTool.getCrashLogDir().listFiles()[0];
    }

    @Test
    public void crashLogIsUploadedOnWifiAtTheNextStart() throws Exception {
        // The network type is set before the crash and the start, because the start checks it to
        // choose whether to upload.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        File log = crash();
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("crash for CrashLogTest"));

        startApp();
        // Runs the upload service that the start queued.
        runStartedServices();
        List<StubServer.Received> received = server.received();
        assertEquals(1, received.size());
        assertEquals("crash", received.get(0).kind);
        assertTrue(received.get(0).text().contains("java.lang.IllegalStateException: crash for CrashLogTest"));
        // After a successful upload the log file is deleted.
        assertEquals(0, FileTool.getCrashLogDir().listFiles().length);
    }

    /** On mobile data the log stays for a start on Wi-Fi. */
    @Test
    public void crashLogStaysOnMobileData() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        crash();
        startApp();
        Intent started;
        // Drains every started service intent and fails if any of them is the crash-log service.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals(CrashLogIntentService.class.getName(), started.getComponent().getClassName());
        }
        assertEquals(1, FileTool.getCrashLogDir().listFiles().length);
        assertTrue(server.received().isEmpty());
    }
}
