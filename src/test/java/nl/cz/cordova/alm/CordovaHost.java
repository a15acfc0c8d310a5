/*
 * Drives the plug-in under Robolectric the way a Cordova app would. The constructor resets the
 * plug-in's static fields, links an activity to the Robolectric application and builds a
 * PluginManager from plugin.xml. The web view it uses records results per callback id. exec sends
 * a call, and answer polls the recorded results while it runs started services and the main
 * looper. pause and resume pass the lifecycle event on, then wait for the counted background jobs.
 * Worker threads write results and the test thread reads them, hence the concurrent collections.
 */
package nl.cz.cordova.alm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Cordova app and Android around the plug-in, under Robolectric: it builds
 * Cordova's PluginManager from the feature in plugin.xml, calls exec as JavaScript does, passes
 * pause and resume on, starts the services the plug-in asks for and delivers broadcasts.
 */
public class CordovaHost {
    /**
     * The upper bound for answer and awaitIdle; after 20 s, answer returns null and awaitIdle
     * simply returns.
     */
    private static final long TIMEOUT_MILLIS = 20000;

    public final Application app;
    public final AppCompatActivity activity;
    private final PluginManager pluginManager;
    private final AtomicInteger pendingJobs = new AtomicInteger();
    /**
     * Has no core threads, starts a new thread whenever none is idle and drops idle threads after
     * 60 s; pendingJobs counts the jobs that have not ended.
     */
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
        @Override
        public void execute(Runnable command) {
            // The job is counted before it is handed over, so awaitIdle never sees zero while a
            // job is queued but not yet started.
            pendingJobs.incrementAndGet();
            super.execute(command);
        }

        @Override
        protected void afterExecute(Runnable job, Throwable thrown) {
            // afterExecute runs in the worker even when the job threw, so the count always comes
            // back down.
            pendingJobs.decrementAndGet();
        }
    };
    /**
     * Keeps every result per callback in arrival order, including NO_RESULT ones that keep a
     * callback open.
     */
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    private int nextCallbackId = 0;

    public CordovaHost() throws Exception {
        // Each host is a new app process, so the plug-in's static state starts fresh.
        ReflectionHelpers.setStaticField(CzAlm.class, "encryptionKey", null);
        ReflectionHelpers.setStaticField(CzAlm.class, "pauzed", false);

        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().labelRes = android.R.string.untitled;
        activity = new AppCompatActivity();
        // Setting mBase links the activity to the application context, so context calls made
        // through the activity reach Robolectric's application.
        ReflectionHelpers.setField(ContextWrapper.class, activity, "mBase", app);

        // Cordova runs the plug-in's background work on this counting pool, which is the pool
        // awaitIdle watches.
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, threadPool);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.computeIfAbsent(callbackId, id -> new CopyOnWriteArrayList<>()).add(result);
            }
        };
        XmlPullParser xml = Xml.newPullParser();
        // plugin.xml is read relative to the working directory, so the tests must run from the
        // project root.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
    }

    /**
     * Calls the action as cordova.exec(ok, fail, "CzAlm", action, args) does.
     *
     * @return the callback id
     */
    public String exec(String action, String jsonArgs) {
        // Ids run CzAlm1, CzAlm2 and so on, so overlapping calls keep separate result lists.
        String callbackId = "CzAlm" + (++nextCallbackId);
        pluginManager.exec("CzAlm", action, callbackId, jsonArgs);
        return callbackId;
    }

    /**
     * The first answer other than NO_RESULT on the callback, or null when none came in time.
     */
    public PluginResult answer(String callbackId) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Each pass runs Android work first, because results can depend on services or looper
        // messages that the plug-in started.
        while (System.currentTimeMillis() < end) {
            runAndroid();
            for (PluginResult result : results.getOrDefault(callbackId, List.of())) {
                // NO_RESULT entries are skipped, and the first other result is returned even if
                // more arrive later.
                if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                    return result;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * exec, then its answer.
     */
    public PluginResult call(String action, String jsonArgs) throws InterruptedException {
        return answer(exec(action, jsonArgs));
    }

    public void pause() throws InterruptedException {
        pluginManager.onPause(false);
        // Waiting lets the work the plug-in starts on pause, such as removing plain copies, finish
        // before the test checks the files.
        awaitIdle();
    }

    public void resume() throws InterruptedException {
        pluginManager.onResume(false);
        awaitIdle();
    }

    /**
     * Waits until the plug-in's background jobs have ended.
     */
    public void awaitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // On timeout it returns without error, so the test then sees whatever state the jobs have
        // left.
        while (pendingJobs.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /**
     * Starts the services that were asked for and delivers what waits on the main looper.
     */
    @SuppressWarnings("unchecked")
    private void runAndroid() {
        Intent intent;
        // Robolectric only records startService calls, so each recorded intent's service is built
        // here by class name and started with start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs every message that is due on the main looper, so work posted there finishes before
        // the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
