/*
 * Holds the app id, the device id and the two service URLs, runs every network call on a shared
 * background pool and reports back through a main-thread Handler. setServiceUrls must be called
 * before any request, or each call ends with status 0 and "no service URL". startAnalyticsSessions
 * chains both requests in one background task. The session token it gets or falls back to is kept
 * in analytics and in the store, then sent with GetConfigurations, whose answer is cached in
 * private preferences. The other public calls each post one request and drop its answer.
 */
package com.dordanor.management;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dordanor.classes.Analytics;
import com.dordanor.classes.AnalyticsLoaded;
import com.dordanor.classes.LiveUsersObject;
import com.dordanor.classes.LoadingConfigurations;
import com.dordanor.classes.MPConfigurations;
import com.dordanor.classes.OpenUDID_manager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The DordaNor analytics client: opens an analytics session with the service (StartSession), then
 * loads the MP configurations (GetConfigurations) and reports both to its listeners on the main
 * thread, analytics first; closes the session (EndSession); registers and removes live users.
 * Every call goes to the service URL and, when that gives no answer or a 5xx, to the fallback URL
 * (stubs/server/SERVICE-CONTRACT.md).
 */
public class DordaNorManager {

    private static final String TAG = "DordaNorManager";
    private static final int TIMEOUT_MILLISEC = 30000;

    private static final String START_SESSION = "StartSession";
    private static final String END_SESSION = "EndSession";
    private static final String GET_CONFIGURATIONS = "GetConfigurations";
    private static final String REGISTER_LIVE_USER = "RegisterLiveUser";
    private static final String REMOVE_LIVE_USER = "RemoveLiveUser";

    private static final String PREFS_NAME = "dordanor_configurations";
    private static final String KEY_CONFIGURATIONS = "configurations";

    /**
     * Shared by all instances; a cached pool makes threads as needed, so several requests can run
     * at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Every listener call is posted here, so listeners run on the main thread in the order posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String appGuid;
    private final boolean debug;
    private final LoadAnalyticsIntoDataBase database = new LoadAnalyticsIntoDataBase();

    private AnalyticsLoaded analyticsListener;
    private LoadingConfigurations configurationsListener;
    private String serviceUrl;
    private String fallbackServiceUrl;
    private boolean updateMinorVersion = false;
    /**
     * Volatile because it is set on the caller's thread and cleared on a pool thread.
     */
    private volatile boolean loading = false;
    /**
     * Written by the background task once a session is known, and read by stopAnalyticsSessions on
     * the caller's thread.
     */
    private Analytics analytics;

    /**
     * @param context           any context; the application context is kept
     * @param analyticsListener told about the analytics session (may be null)
     * @param appGuid           the app's id with the service (R.string.app_guid)
     * @param debug             logs each exchange
     */
    public DordaNorManager(Context context, AnalyticsLoaded analyticsListener, String appGuid, boolean debug) {
        // Keeping the application context avoids holding on to an activity for the manager's
        // lifetime.
        this.context = context == null ? null
                : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
        this.analyticsListener = analyticsListener;
        this.appGuid = appGuid == null ? "" : appGuid;
        this.debug = debug;
        database.initialize(this.context);
        // Syncing here means baseBody later finds the device id without falling back to another
        // context.
        OpenUDID_manager.sync(this.context);
    }

    /** Both URLs already end with the API suffix; the method name is appended to them. */
    public void setServiceUrls(String serviceUrl, String fallbackServiceUrl) {
        this.serviceUrl = serviceUrl;
        this.fallbackServiceUrl = fallbackServiceUrl;
    }

    public void setConfigurationsListener(LoadingConfigurations configurationsListener) {
        this.configurationsListener = configurationsListener;
    }

    public void setAnalyticsLoadListener(AnalyticsLoaded analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    /** When set, a minor version different from the stored one is reported (and then stored). */
    public void setupdateMinorVersion(boolean updateMinorVersion) {
        this.updateMinorVersion = updateMinorVersion;
    }

    /** The configurations loaded last time (kept on the device), or null. */
    public MPConfigurations getCachedConfigurations() {
        SharedPreferences prefs = prefs();
        // This copy may keep an older MinorVersion than the last answer; see the storing step in
        // the session task.
        String stored = prefs == null ? null : prefs.getString(KEY_CONFIGURATIONS, null);
        if (stored == null)
            return null;
        try {
            return new MPConfigurations(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Opens the analytics session and loads the configurations. Without a session (no answer and
     * no stored token) the configurations are not asked for, and the listener gets
     * ConfigurationsError then ConfigurationsLoaded(null, ...). A call while one is running is
     * ignored.
     */
    public void startAnalyticsSessions() {
        if (loading)
            return;
        loading = true;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadSessionAndConfigurations();
                } finally {
                    // Cleared in finally, so an exception in the task still lets the next call
                    // start a new run.
                    loading = false;
                }
            }
        });
    }

    /** Tells the service the session ended; nothing is reported back. */
    public void stopAnalyticsSessions() {
        // Prefers the session from this run; after a restart without a start call it falls back to
        // the stored one.
        final Analytics current = analytics != null ? analytics : database.load();
        if (current == null || current.getToken() == null || current.getToken().isEmpty())
            return;
        // The body is built on the caller's thread; only the request runs in the pool, and its
        // result is dropped.
        final JSONObject body = baseBody();
        put(body, "Token", current.getToken());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                post(END_SESSION, body);
            }
        });
    }

    /**
     * @param hash  lowercase hex SHA-256 of the shared value and the epoch
     * @param epoch seconds since 1970
     */
    public void registerLiveUser(String hash, long epoch) {
        liveUser(REGISTER_LIVE_USER, hash, epoch);
    }

    public void removeLiveUser(String hash, long epoch) {
        liveUser(REMOVE_LIVE_USER, hash, epoch);
    }

    // ---- internals ----

    private void liveUser(final String method, String hash, long epoch) {
        // LiveUsersObject already supplies the id, token, location, platform and app version; the
        // app id, hash and epoch are added to it.
        final JSONObject body = new LiveUsersObject(context).getObject();
        put(body, "AppGuid", appGuid);
        put(body, "Hash", hash == null ? "" : hash);
        put(body, "Epoch", epoch);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                post(method, body);
            }
        });
    }

    private void loadSessionAndConfigurations() {
        // 1. analytics session
        Analytics stored = database.load();
        // Read before the request so the service can be told the token of the previous session.
        String previousToken = stored == null ? null : stored.getToken();
        final Analytics session = database.readDevice();
        JSONObject sessionBody = baseBody();
        put(sessionBody, "PlatformVersion", session.getPlatformVersion());
        put(sessionBody, "PlatformDevice", session.getPlatformDevice());
        put(sessionBody, "DeviceLanguage", session.getDeviceLanguage());
        put(sessionBody, "TimeZone", session.getTimeZone());
        put(sessionBody, "ConnectionType", session.getConnectionType());
        put(sessionBody, "PreviousToken", previousToken == null ? "" : previousToken);

        Result sessionResult = post(START_SESSION, sessionBody);
        JSONObject sessionJson = sessionResult.isOk() ? sessionResult.json() : null;
        final Analytics loaded;
        final boolean fromServer;
        // An answer counts only if it is 2xx, parses as an object and has a non-empty Token; e.g.
        // a 200 with {} falls through to the stored session.
        if (sessionJson != null && !sessionJson.optString(Analytics.TOKEN).isEmpty()) {
            session.setFromServer(sessionJson);
            database.save(session);
            loaded = session;
            fromServer = true;
        } else if (stored != null && previousToken != null && !previousToken.isEmpty()) {
            loaded = stored;
            fromServer = false;
        } else {
            loaded = null;
            fromServer = false;
        }
        // Only a server answer can bring a new token, and loaded is never null in that case; a
        // first run with no previous token always counts as new.
        final boolean newToken = fromServer && (previousToken == null || !previousToken.equals(loaded.getToken()));

        // Without any token the configurations request is skipped and the analytics listener is
        // not called.
        if (loaded == null) {
            final String error = "analytics session failed: " + sessionResult.describe();
            final String url = sessionResult.url;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, so one set after the task
                    // started still gets the result.
                    if (configurationsListener != null) {
                        configurationsListener.ConfigurationsError(error, url);
                        configurationsListener.ConfigurationsLoaded(null, false, url);
                    }
                }
            });
            return;
        }
        // Set before posting, so a stop call made from the listener already sees this session.
        analytics = loaded;
        // Posted before any configurations result from this thread, so the Handler runs the
        // analytics callback first.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (analyticsListener != null) {
                    analyticsListener.dataBaseLoaded(loaded, fromServer);
                    if (newToken)
                        analyticsListener.NewAnalyticsModuleLoaded();
                }
            }
        });

        // 2. configurations
        JSONObject configurationsBody = baseBody();
        put(configurationsBody, "Token", loaded.getToken());
        final Result configurationsResult = post(GET_CONFIGURATIONS, configurationsBody);
        JSONObject configurationsJson = configurationsResult.isOk() ? configurationsResult.json() : null;
        if (configurationsJson == null) {
            final String error = "configurations failed: " + configurationsResult.describe();
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (configurationsListener != null) {
                        configurationsListener.ConfigurationsError(error, configurationsResult.url);
                        configurationsListener.ConfigurationsLoaded(null, false, configurationsResult.url);
                    }
                }
            });
            return;
        }
        final MPConfigurations configurations = new MPConfigurations(configurationsJson);
        MPConfigurations previous = getCachedConfigurations();
        String previousMinor = previous == null ? null : previous.getMinorVersion();
        // All three conditions must hold: stored "3" and answer "4" report true with the flag set
        // and false without it; a first load with nothing stored reports false.
        final boolean minorChanged = updateMinorVersion && previousMinor != null
                && configurations.getMinorVersion() != null
                && !previousMinor.equals(configurations.getMinorVersion());
        // Without updateMinorVersion the stored copy keeps its minor version, so a later screen
        // that does check still sees the change.
        JSONObject toStore = configurations.toJson();
        // So stored "3" and answer "4" store "3" again, while with the flag set "4" is stored.
        if (!updateMinorVersion && previousMinor != null)
            put(toStore, MPConfigurations.MINOR_VERSION, previousMinor);
        SharedPreferences prefs = prefs();
        if (prefs != null)
            prefs.edit().putString(KEY_CONFIGURATIONS, toStore.toString()).apply();

        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (configurationsListener != null)
                    configurationsListener.ConfigurationsLoaded(configurations, minorChanged, configurationsResult.url);
            }
        });
    }

    /**
     * The fields every request carries; the version lookup mirrors LiveUsersObject.putAppVersion,
     * with any failure leaving "" and 0.
     */
    private JSONObject baseBody() {
        JSONObject body = new JSONObject();
        put(body, "AppGuid", appGuid);
        String udid = OpenUDID_manager.getOpenUDID();
        put(body, "OpenUDID", udid == null ? "" : udid);
        put(body, "Platform", "ANDROID");
        String versionName = "";
        long versionCode = 0;
        try {
            if (context != null) {
                android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName == null ? "" : info.versionName;
                versionCode = info.versionCode;
            }
        } catch (Exception ignored) {
        }
        put(body, "AppVersion", versionName);
        put(body, "VersionCode", versionCode);
        return body;
    }

    /**
     * Swallows JSONException so bodies can be built without checked exceptions; put throws only
     * for a null key or a non-finite double, and that key is then simply missing.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** POST to the service URL, then to the fallback URL when there was no answer or a 5xx. */
    private Result post(String method, JSONObject body) {
        List<String> urls = new ArrayList<>();
        String main = methodUrl(serviceUrl, method);
        String fallback = methodUrl(fallbackServiceUrl, method);
        if (main != null)
            urls.add(main);
        if (fallback != null && !fallback.equals(main))
            urls.add(fallback);
        // Returned as is when neither URL is set, with status 0 so callers see a failure.
        Result result = new Result(0, "", "no service URL", main);
        for (String url : urls) {
            result = exchange(url, body.toString());
            if (debug)
                Log.d(TAG, method + " " + url + " -> " + result.describe());
            // Any answered status below 500 ends the loop, 4xx included; status 0 (no answer) or a
            // 5xx moves on, and the last attempt's result is returned.
            if (result.status != 0 && result.status < 500)
                break;
        }
        return result;
    }

    private static String methodUrl(String base, String method) {
        if (base == null || base.isEmpty())
            return null;
        return (base.endsWith("/") ? base : base + "/") + method;
    }

    private Result exchange(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISEC);
            connection.setReadTimeout(TIMEOUT_MILLISEC);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The app id and platform are sent as headers as well as in the body.
            connection.setRequestProperty("AppGuid", appGuid);
            connection.setRequestProperty("Platform", "ANDROID");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // The length is the UTF-8 byte count, not the character count, and the two differ for
            // non-ASCII text.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // 4xx and 5xx bodies are read from the error stream, which may be null; readAll then
            // gives an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Result(status, readAll(in), null, url);
        } catch (IOException | RuntimeException e) {
            // Timeouts, refused connections and bad URLs all end here with status 0, which post
            // treats as no answer.
            return new Result(0, "", String.valueOf(e), url);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null)
            return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // Decoded only after all bytes are collected, so a multi-byte character split across
            // two reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** One HTTP answer. */
    private static final class Result {
        /**
         * 0 when no HTTP answer was received; error is non-null only in that case.
         */
        final int status;
        final String body;
        final String error;
        final String url;

        Result(int status, String body, String error, String url) {
            this.status = status;
            this.body = body;
            this.error = error;
            this.url = url;
        }

        boolean isOk() {
            return status >= 200 && status < 300;
        }

        /** The body as a JSON object, or null. */
        JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                // An empty body, an array or non-JSON text all give null, which callers treat as a
                // failed request.
                return null;
            }
        }

        String describe() {
            // Prefers the error text; otherwise gives the status and at most the first 200
            // characters of the body, e.g. "503 " followed by the start of the error page.
            return error != null ? error : status + " " + (body.length() > 200 ? body.substring(0, 200) : body);
        }
    }
}
