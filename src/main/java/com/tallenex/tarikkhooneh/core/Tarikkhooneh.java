package com.tallenex.tarikkhooneh.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: sets up preferences, the in-memory cache and the icon font before any screen
 * runs, and hands every screen the same server API and analytics tracker.
 */
public class Tarikkhooneh extends Application {

    private GetApi getApi;
    /**
     * The host the current GetApi was built on; a new Config.HOST gives a new GetApi.
     */
    private String apiHost;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        SharePrefUtility.init(this);
        LocalCache.init(this);
        Iconify.with(new MaterialModule());
    }

    /**
     * Built once per host, and called from the upload service's worker thread too, hence
     * synchronized. Each call carries the saved login's token, read when the call is made, and
     * answers on the main thread, where the screens touch their views (Retrofit picks that
     * thread by itself only on Dalvik).
     */
    public synchronized GetApi getApi() {
        if (getApi == null || !Config.HOST.equals(apiHost)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder request = chain.request().newBuilder();
                    String token = Utils.getToken();
                    if (!TextUtils.isEmpty(token)) {
                        request.header("Authorization", token);
                    }
                    return chain.proceed(request.build());
                }
            }).build();
            apiHost = Config.HOST;
            getApi = new Retrofit.Builder()
                    .baseUrl(apiHost)
                    .client(client)
                    .callbackExecutor(new Executor() {
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(GetApi.class);
        }
        return getApi;
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
