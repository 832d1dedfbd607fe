package com.galdarix.scamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Choreographer;

import androidx.compose.ui.platform.AndroidUiDispatcher;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.galdarix.scamera.service.SignalService;
import com.galdarix.scamera.util.Const;
import com.galdarix.stubserver.StubServer;
import com.google.firebase.auth.FirebaseAuth;

import kotlinx.coroutines.CoroutineDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the app tests: the stub server runs in-process, the app points at it through its
 * server_url setting, and services the app binds are real instances handed to Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;
    protected static java.nio.file.Path serverData; // the server's files (pushed images under images/)
    protected App app;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        if (server == null)
            server = StubServer.start(0, serverData = Files.createTempDirectory("stub"));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Const.USE_SIGNAL = false; // else a service made before login() starts its client with no key
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // drops earlier tests' receivers
        app = (App) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Const.SERVER_URL, server.baseUrl()).commit();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Compose's main dispatcher outlives the test, but the queues it posted to are emptied between tests:
        // what the last test left scheduled runs now, or no later screen would recompose.
        Object compose = AndroidUiDispatcher.Companion.getMain().get(CoroutineDispatcher.Key);
        ((Choreographer.FrameCallback) ReflectionHelpers.getField(compose, "dispatchCallback")).doFrame(System.nanoTime());
    }

    @After
    public void stopServices() {
        for (ServiceController<?> controller : services)
            controller.destroy();
        services.clear();
    }

    /** Lets the app bind the service: a real instance answers its bindService calls. */
    protected <T extends Service> T bindable(Class<T> cls) {
        return bound(cls).create().get();
    }

    /** As bindable, but the service is created only when the test says, as the system does after a bind. */
    protected <T extends Service> ServiceController<T> bound(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls);
        services.add(controller);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller;
    }

    /**
     * Runs the main looper, its clock kept in step with real time, and background work until the
     * condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through LoginActivity with a stand-in account; returns the intent it opens MainActivity with. */
    protected Intent login(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        bindable(SignalService.class);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor("MainActivity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
