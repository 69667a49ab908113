package com.lormevik.aylasdk;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.aylanetworks.aylasdk.AylaCloud;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * Hosts the plugin as a Cordova app does: plugin.xml read by Cordova's ConfigXmlParser, Cordova's PluginManager and
 * CordovaInterfaceImpl over a mock activity, and a web view that records each result by callback id.
 * The stand-in cloud starts empty, with one account, and nobody is signed in.
 */
public class PluginHost {
    public static final String EMAIL = "owner@example.com";
    public static final String PASSWORD = "secret";

    public final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, List<PluginResult>> mResults = new HashMap<>();
    private final PluginManager mPluginManager;
    private final CordovaWebView mWebView;
    private int mNextCallbackId = 1;

    public PluginHost() throws Exception {
        AylaCloud.reset();
        // The session manager is static, so it outlives a test within the same JVM; without
        // clearing it, the next test would start already signed in.
        Field session = AylaNetworkWrapper.class.getDeclaredField("sSessionManager");
        session.setAccessible(true);
        session.set(null, null); // a new app process: nobody is signed in yet
        AylaCloud.addAccount(EMAIL, PASSWORD, "Taro", "Fujitsu", "JP");

        // Only the application lookups are answered. Every other call on the mock returns
        // Mockito's default.
        AppCompatActivity activity = mock(AppCompatActivity.class);
        when(activity.getApplication()).thenReturn(application);
        when(activity.getApplicationContext()).thenReturn(application);

        final ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The relative path resolves against the working directory, so the tests must run from the
        // folder that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);

        // sendPluginResult gets (result, callbackId) and is recorded under that id. Identity
        // hashCode and equals let the proxy be used as a map key.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "sendPluginResult":
                                results((String) args[1]).add((PluginResult) args[0]);
                                return null;
                            case "getPreferences":
                                return parser.getPreferences();
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            default:
                                Class<?> type = method.getReturnType();
                                // Returning null for a primitive return type would throw when
                                // unboxed, so booleans get false and other primitives get 0.
                                return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
                        }
                    }
                });
        mWebView = webView;
        // This must follow parser.parse, or the plugin entries and preferences would be empty.
        mPluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    }

    /** Calls the action as cordova.exec does; gives the callback id its results come under. */
    public String exec(String action, Object... args) {
        // Ids run FGLAylaSDKPlugin1, FGLAylaSDKPlugin2, and so on. exec and callback share the
        // counter, so their ids never collide within a host.
        String callbackId = "FGLAylaSDKPlugin" + mNextCallbackId++;
        // Arguments reach the plugin as a JSON array string, the form cordova.exec sends.
        mPluginManager.exec("FGLAylaSDKPlugin", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        return callbackId;
    }

    /** A callback for a command called directly; its results come under its callback id. */
    public CallbackContext callback() {
        return new CallbackContext("FGLAylaSDKPlugin" + mNextCallbackId++, mWebView);
    }

    /** Calls the action and runs the main looper until nothing is left to do now. */
    public String run(String action, Object... args) {
        String callbackId = exec(action, args);
        idle();
        return callbackId;
    }

    /**
     * Runs only tasks that are due now. Delayed tasks wait for idleFor.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock forward, running each delayed task as it comes due.
     */
    public void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * An empty list is made on first lookup, so "no result yet" is checked with isEmpty rather
     * than null.
     */
    public List<PluginResult> results(String callbackId) {
        if (!mResults.containsKey(callbackId)) {
            mResults.put(callbackId, new ArrayList<PluginResult>());
        }
        return mResults.get(callbackId);
    }

    /**
     * Throws IndexOutOfBoundsException when the callback has no result yet.
     */
    public PluginResult last(String callbackId) {
        List<PluginResult> results = results(callbackId);
        return results.get(results.size() - 1);
    }

    /** The JSON message of the last result of the callback. */
    public JSONObject lastJSON(String callbackId) throws JSONException {
        return new JSONObject(last(callbackId).getMessage());
    }

    public boolean lastIsOK(String callbackId) {
        // getStatus gives the status ordinal as an int.
        return last(callbackId).getStatus() == PluginResult.Status.OK.ordinal();
    }

    /** Signs the seeded account in and lets its device manager finish starting. */
    public void signIn() {
        run("signIn", EMAIL, PASSWORD);
    }
}
