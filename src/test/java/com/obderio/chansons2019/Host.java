/*
 * Tests create one Host per test, start services through start, and block on broadcasts with
 * await; runUntil is the only place where time passes, since it idles the main looper and starts
 * services that the code under test asked for. Each service class gets one controller, which is
 * created on its first start and reused afterwards, so repeated starts reach the same instance.
 * stop must be called after each test to destroy the services and unregister the receiver.
 */
package com.obderio.chansons2019;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric: starts each service that is asked for (one instance a
 * class), runs the main looper, and keeps the local broadcasts of the given actions.
 */
class Host {

    /**
     * Keyed by the class name taken from the intent's component.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Broadcasts received but not yet taken by await, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Incremented before each start, so the first start id is 1 and every start, across all
     * services, gets a new one.
     */
    private int startId;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent whose categories are missing from the filter does not match, so intents sent
        // with the default category would be dropped without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** Destroys the services, as Android does when the app stops; LocalBroadcastManager outlives a test. */
    void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // The intent must name its component explicitly; otherwise getComponent returns null and
        // this line throws.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // create runs once per class, and later starts reuse the controller, so service
                // state carries over between intents.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // withIntent sets the intent that the next startCommand delivers, and get returns the
        // single service instance.
        return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Runs the services and the main looper until done holds, for ten seconds at most. */
    void runUntil(BooleanSupplier done) {
        // The deadline is checked only when no started service is pending, so a steady stream of
        // starts can hold off the timeout.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Services started with startService by the code under test are queued by Robolectric
            // and started here, one per pass.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                start(started);
            } else if (System.currentTimeMillis() > deadline) {
                fail("timed out; broadcasts: " + broadcasts);
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // Idling runs work posted to the main looper, including the local broadcasts that
                // LocalBroadcastManager delivers asynchronously.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Takes the next kept broadcast with one of these actions, waiting for it. */
    Intent await(String... actions) {
        List<String> wanted = Arrays.asList(actions);
        // A one-element array lets the lambda hand back the match, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : broadcasts) {
                if (wanted.contains(intent.getAction())) {
                    found[0] = intent;
                    // The first matching broadcast is taken and removed, so each await consumes
                    // it, while broadcasts with other actions stay in the list; remove returns
                    // true, which ends runUntil.
                    return broadcasts.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }
}
