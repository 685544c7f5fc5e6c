package com.welvinia.channelapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.cast.framework.CastContext;
import com.welvinia.channelapp.func.MemoizedPromiseFunction;
import com.welvinia.channelapp.func.PromiseFuture;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test under Robolectric against the stand-in OTT server (stubs/OttServer.java), started
 * once on the port that R.string.baseUrl names; its request log is target/ott-server.log. The
 * app's process-wide state (caches, the IAP service, the cast context, the billing account) is
 * reset before each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTestCase {
    static final File SERVER_LOG = new File("target/ott-server.log");

    @Before
    public void startServerAndResetApp() throws Exception {
        ensureServer();
        setStatic(IAPService.Factory.class, "instance", null);
        setStatic(IAPService.Factory.class, "initialized", false);
        setStatic(CastContext.class, "sharedInstance", null);
        Field settings = ChannelApplication.class.getDeclaredField("channelSettingsPromise");
        settings.setAccessible(true);
        Field cache = MemoizedPromiseFunction.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(settings.get(null))).clear();
        BillingClient.reset();
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static synchronized void ensureServer() throws Exception {
        if (serverAnswers()) {
            return;
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/OttServer.java", "8089", "stubs/data/channel.xml")
            .redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 60000;
        while (!serverAnswers()) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                fail("The stand-in OTT server did not start: " + new String(Files.readAllBytes(SERVER_LOG.toPath())));
            }
            Thread.sleep(100);
        }
    }

    private static boolean serverAnswers() {
        try (Socket ignored = new Socket("localhost", 8089)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The server's log lines so far.
     */
    static List<String> serverLog() {
        try {
            return Files.readAllLines(SERVER_LOG.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The future's value, once the main looper has run it to completion.
     */
    static <V> V await(PromiseFuture<V> future) throws Exception {
        waitFor("a future", future::isDone);
        return future.get();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds; the server
     * and the loaders run on real time meanwhile.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(35);
        }
    }
}
