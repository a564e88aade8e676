/*
 * Checks crash reporting end to end: a crash in any app thread is written to crash_report.json in
 * the files directory, and the next launch sends it over HTTPS to the endpoint named in the
 * manifest meta-data. The report file is deleted only after a success answer. A local HTTPS server
 * with a self-signed certificate records each request body and replies with mAnswer. Each test
 * first calls crash(), which launches, crashes and checks that the report exists. It then sets or
 * removes the endpoint and calls relaunch().
 */
package com.king.shufflecatcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Made once per class; the same PKCS12 file is both the server's key store and the JVM-wide
     * trust store.
     */
    private static File sKeyStore;
    /**
     * Synchronized because the server handler adds to it on the server's own thread while the test
     * thread reads it.
     */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer mServer;
    /**
     * A plain empty object counts as a success answer; anErrorAnswerKeepsTheReport swaps in an
     * error object before relaunching.
     */
    private String mAnswer = "{}";
    private File mReport;

    /** A self-signed certificate for 127.0.0.1, which the test JVM trusts. */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        sKeyStore = File.createTempFile("crash-endpoint", ".p12");
        // Removed so keytool creates the keystore at this path itself instead of finding an empty
        // file there.
        sKeyStore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "endpoint", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", sKeyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means no keystore was made, so the class stops here.
        assertEquals(0, keytool.waitFor());
        // These properties are read when the default SSL context is first built, so they are set
        // once before any test opens a connection.
        System.setProperty("javax.net.ssl.trustStore", sKeyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void startEndpoint() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(sKeyStore), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the OS pick a free port; endpoint() reads it back from getAddress().
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/crash", exchange -> {
            mReceived.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = mAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        mServer.start();
        // The report the app writes on a crash; tests check whether it exists or is unchanged.
        mReport = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_report.json");
    }

    @After
    public void stopEndpoint() {
        mServer.stop(0);
    }

    private void setEndpoint(String url) {
        // The app reads its endpoint from this package's application meta-data, so the test edits
        // that Bundle in place; null removes the key, which leaves the app with no endpoint.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        Bundle metaData = info.applicationInfo.metaData;
        if (url == null) {
            metaData.remove("FFCrashSenderHost");
        } else {
            metaData.putString("FFCrashSenderHost", url);
        }
    }

    private String endpoint() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + "/crash";
    }

    /** Launches the app and crashes a thread of it; the previous handler still hears the crash. */
    private void crash() throws Exception {
        // The recording handler is installed before the launch, so the app's own handler finds it
        // as the existing default and forwards to it; the original is restored in finally even if
        // the launch fails.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previousHandlerHeard = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerHeard.add(e));
        try {
            Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            // Joining waits until the uncaught-exception handling has run, so the report file
            // exists before the assertions.
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals("boom", previousHandlerHeard.get(0).getMessage());
        assertTrue(mReport.exists());
    }

    /** Launches again and waits for the dispatch to end. */
    private void relaunch() throws Exception {
        Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup();
        // The send runs off the main thread, so the test waits before idling the main looper to
        // run anything it posted back.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashIsWrittenAndSentOnTheNextLaunchThenDeleted() throws Exception {
        crash();
        // The endpoint is set only after the crash launch, so the first launch writes but sends
        // nothing.
        setEndpoint(endpoint());
        relaunch();
        assertEquals(1, mReceived.size());
        JSONObject report = new JSONObject(mReceived.get(0));
        assertTrue(report.getString("stackTrace").contains("java.lang.IllegalStateException: boom"));
        assertFalse(mReport.exists());
    }

    @Test
    public void anErrorAnswerKeepsTheReport() throws Exception {
        crash();
        setEndpoint(endpoint());
        mAnswer = "{\"error\":{\"code\":1,\"message\":\"x\"}}";
        relaunch();
        assertEquals(1, mReceived.size());
        assertTrue(mReport.exists());
    }

    @Test
    public void aMalformedOrMissingEndpointSendsNothingAndKeepsTheReport() throws Exception {
        crash();
        // Read before the two relaunches so the report can be compared byte for byte afterwards.
        String report = new String(Files.readAllBytes(mReport.toPath()), StandardCharsets.UTF_8);
        setEndpoint("not an endpoint");
        relaunch();
        setEndpoint(null);
        relaunch();
        assertTrue(mReceived.isEmpty());
        assertEquals(report, new String(Files.readAllBytes(mReport.toPath()), StandardCharsets.UTF_8));
    }
}
