package com.lantalix;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lantalix.localserver.LocalServer;
import com.lantalix.model.User;
import com.lantalix.util.AccountUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: the local server the app talks to, a device id, and running the
 * services the app starts, as Android would.
 */
public final class AppHost {
    private static LocalServer sServer;

    private AppHost() {
    }

    /**
     * Starts the local server once per JVM and points the app at it; gives the device an ANDROID_ID and the installed
     * package a signature, as a device has.
     */
    public static LocalServer setUp() throws Exception {
        // The server starts once per JVM and is reused by later tests, so its store keeps their
        // users and calls. Tests therefore use unique names and emails.
        if (sServer == null) {
            sServer = new LocalServer(0);
            sServer.start();
            System.setProperty("lantalix.server", sServer.url());
        }
        // The ANDROID_ID and the signature are set on every call because Robolectric resets the
        // application environment between tests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1e0d3c9b7f2468");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.lantalix").signatures = new Signature[] {new Signature("0a0b0c")};
        return sServer;
    }

    /** Registers a verified user on the local server and signs the app in as that user; returns the user's id. */
    public static String signIn(String name, String email) {
        String id = sServer.store().addUser(name, email, "secret-password", true);
        User user = new User();
        user.id = id;
        user.name = name;
        AccountUtils.createSyncAccount(RuntimeEnvironment.getApplication(), user, sServer.store().issueToken(id));
        return id;
    }

    /** Runs each service the app has started, one intent after the other, until none is left. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        // A service may start others, so the loop runs until the queue of started services is
        // empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(cls, intent).create().get();
            // onHandleIntent is protected, so it is called by reflection. This runs the work on
            // the calling thread, and it finishes before the next intent is taken.
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags 0 and startId 1 are the values a first start would get.
                service.onStartCommand(intent, 0, 1);
            }
            // Each service is destroyed before the next intent, so none carries state into the
            // next run.
            service.onDestroy();
        }
    }

    /** Waits for the next activity the given one starts and returns its intent (null if none comes). */
    public static Intent nextStartedActivity(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // The array lets the lambda hand back the intent it took, since a lambda cannot assign a
        // local variable.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Clicks a view as the user does and lets the main looper run what the click posted. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper, background tasks and started services run until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        // The 10 s deadline is wall-clock time, not Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause gives the Worker thread and other real threads time to finish before the
            // next pass.
            Thread.sleep(20);
        }
        return false;
    }
}
