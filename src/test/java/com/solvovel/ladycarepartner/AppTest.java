package com.solvovel.ladycarepartner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ladycare.standin.ServiceStandIn;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Base of the app's tests: the host's part only. It starts the service stand-in on a free port and points
 * main.URL at it, starts Firebase as Android starts it, and runs AsyncTasks on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The app's message for a call that failed or gave no answer. */
    protected static final String CONNECTION_ERROR = "Connection error , please try again";
    protected ServiceStandIn server;

    @Before
    public void startHost() throws Exception {
        server = new ServiceStandIn(0, null);
        server.start();
        online();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solvovel.ladycarepartner.firebaseinitprovider");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Splash.isEnglish = true;
    }

    @After
    public void stopHost() throws Exception {
        FirebaseApp.clearInstancesForTest();
        // Each test is a new app process with new folders; FileProvider keeps its roots for a process.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server.stop();
    }

    /** Loads clients, bookings and reviews as the customers' app would have made them. */
    protected void loadCustomers(String json) throws Exception {
        File f = File.createTempFile("customers", ".json");
        java.nio.file.Files.write(f.toPath(), json.getBytes("UTF-8"));
        server.loadCustomers(f);
    }

    /** Calls the stand-in as the app does (ksoap2, json_params holding one object); answers the text returned. */
    protected static String callService(String method, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        SoapObject request = new SoapObject(main.NAMESPACE, method);
        request.addProperty("json_params", new JSONArray().put(o).toString());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        new HttpTransportSE(main.URL).call(main.NAMESPACE + "#" + method, envelope);
        return envelope.getResponse().toString();
    }

    /** The network fails from now on: main.URL names a port nothing listens on. */
    protected static void offline() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        main.URL = "http://127.0.0.1:" + s.getLocalPort() + "/";
        s.close();
    }

    /** The network works again: main.URL names the stand-in once more. */
    protected void online() {
        main.URL = "http://127.0.0.1:" + server.port() + "/";
    }

    protected List<Map<String, String>> rows(String table) {
        return server.rows(table);
    }

    protected SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** Stores a session as login does for a user who logged in. */
    protected void loggedIn(String id, String bid, String countryId, String type) {
        pref().edit().putString("id", id).putString("bid", bid).putString("c_id", countryId)
                .putString("type", type).putString("user_name", "Test User").putBoolean("login", true).commit();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the main looper run (delayed messages too, as Picasso and Volley post them) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        idle();
        return c.get();
    }

    /** The activity the app asked Android to start next, created and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> expected) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(expected.getName()))
            fail("expected " + expected.getSimpleName() + " but got " + (i == null ? "nothing" : i.getComponent()));
        ActivityController<T> c = Robolectric.buildActivity(expected, i).setup();
        idle();
        return c.get();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(View v) {
        v.performClick();
        idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
