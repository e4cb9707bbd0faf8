package com.obneno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: an HTTP server on a free loopback port, and the app's started services run as the
 * system would run them (one instance per class, kept until it stops itself).
 */
final class TestSupport {
    /** Requests served, by path. */
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids count up per class (1, 2, 3, and on), so isStopped can tell whether a stopSelf(id)
     * covered the latest start.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * These bind intents come back from getNextStartedService too, and must not be delivered as
     * starts.
     */
    private static final List<Intent> bindIntents = new ArrayList<>();
    private static Application application;

    private TestSupport() {
    }

    /**
     * Serves routes given as (path, status, content type, body) in a row.
     */
    static HttpServer serve(Object... routes) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Routes are read in groups of four, and a trailing incomplete group is ignored: six
        // arguments serve one route.
        for (int i = 0; i + 3 < routes.length; i += 4) {
            final String path = (String) routes[i];
            final int status = (Integer) routes[i + 1];
            final String type = (String) routes[i + 2];
            final byte[] body = (byte[]) routes[i + 3];
            server.createContext(path, exchange -> {
                // Every request is counted, whatever status the route answers with.
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        InetSocketAddress address = server.getAddress();
        // The URL is built from the address actually bound, so it carries the port the system
        // chose.
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    /**
     * Called before each test: forgets the services and requests of earlier tests, and the support
     * library's LocalBroadcastManager, a singleton that Robolectric does not reset.
     */
    static void reset() {
        // With the instance cleared, the next getInstance builds a fresh manager, so receivers
        // registered by an earlier test receive nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        resetForNewApplication();
    }

    private static void resetForNewApplication() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric supplies a new Application for each test, so a changed instance marks a new
        // test. Clearing only then lets service() and startServices call this repeatedly within
        // one test without losing its services.
        if (app != application) {
            application = app;
            services.clear();
            lastStartIds.clear();
            bindIntents.clear();
            hits.clear();
        }
    }

    /**
     * The running instance of a service class, or null.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        resetForNewApplication();
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Makes bindService(new Intent(context, serviceClass)) hand over the binder of the running
     * instance. Robolectric also lists such a bind among the started services; runServices skips it.
     */
    static void bindTo(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        // The binder comes from the running instance; if the class has not been started and run
        // yet, service() returns null here and onBind fails.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(serviceClass).onBind(intent));
        bindIntents.add(intent);
    }

    /**
     * Hands every started intent to its service, creating the service when none runs; with
     * waitForWork, each IntentService's queue is worked off before the next intent. Repeats until
     * no intent is left, and idles the main looper.
     */
    static void startServices(boolean waitForWork) {
        resetForNewApplication();
        Intent intent;
        // Intents that the services start while handling earlier ones join this queue, so the loop
        // continues until none remain.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (isBind(intent))
                continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // An instance that stopped itself for its latest start is destroyed, and the next
            // start builds a new one, as the system would.
            if (controller != null  &&  isStopped(controller, lastStartIds.get(name))) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // The first start of a class gets id 1, and later ones get 2, 3, and onward.
            int startId = lastStartIds.merge(name, 1, Integer::sum);
            controller.withIntent(intent).startCommand(0, startId);
            if (waitForWork)
                waitForWork(controller.get());
            // Idling the main looper after each intent delivers what the service posted there
            // before the next intent starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents)
            if (bindIntent.filterEquals(intent))
                return true;
        return false;
    }

    static void runServices() {
        startServices(true);
    }

    private static boolean isStopped(ServiceController<? extends Service> controller, Integer lastStartId) {
        ShadowService shadow = shadowOf(controller.get());
        // stopSelf() with no id (stop id 0) always counts. stopSelf(id) counts only for the latest
        // start: after two starts, stopSelf(1) leaves the service running, while stopSelf(2) stops
        // it.
        return shadow.isStoppedBySelf()
                &&  (shadow.getStopSelfId() == 0  ||  lastStartId == null  ||  shadow.getStopSelfId() == lastStartId);
    }

    private static void waitForWork(Service service) {
        if (service instanceof IntentService) {
            // The looper is read from IntentService's private field. It is null before onCreate,
            // and its thread is dead once the service has been destroyed, so both cases are
            // skipped.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            if (looper != null  &&  looper.getThread().isAlive())
                shadowOf(looper).idle();
        }
    }

    /**
     * Runs services and idles the main looper until the condition holds; fails after 10 s.
     */
    static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time because work on real threads, such as HTTP requests,
        // finishes independently of the loopers. Between runs, the loop pauses 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass first delivers pending intents and idles the loopers, then tests the
            // condition, so a condition that already holds returns after one run.
            runServices();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
