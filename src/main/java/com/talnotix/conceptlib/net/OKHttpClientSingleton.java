package com.talnotix.conceptlib.net;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * One OkHttpClient shared by every request, so all requests share its cache and connections. It is
 * created on the first getInstance call; init must run before it, so the cache sits in the app's
 * cache directory.
 */
public class OKHttpClientSingleton {
    private static OKHttpClientSingleton mInstance;
    private static File cacheDir;
    private OkHttpClient client;

    public static void init(Context context) {
        cacheDir = context.getCacheDir();
    }

    private OKHttpClientSingleton(){
        client = new OkHttpClient();
        File myCacheDir = new File(cacheDir, "okhttp");
        myCacheDir.mkdirs();
        // 10 MiB, that is 10,485,760 bytes.
        int cacheSize = 10 * 1024 * 1024;
        client.setCache(new Cache(myCacheDir, cacheSize));
        // Connect, write and read each allow 30 seconds, so one stalled request can take longer
        // than 30 seconds in total.
        client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(30000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
    }

    public static synchronized OKHttpClientSingleton getInstance(){
        if(mInstance == null)
            mInstance = new OKHttpClientSingleton();
        return mInstance;
    }

    public OkHttpClient getClient(){
        return client;
    }
}
