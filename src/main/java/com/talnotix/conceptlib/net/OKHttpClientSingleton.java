package com.talnotix.conceptlib.net;

import android.os.Environment;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * One OkHttpClient shared by every request, so all requests share its cache and connections. It is
 * created on the first getInstance call.
 */
public class OKHttpClientSingleton {
    private static OKHttpClientSingleton mInstance;
    private OkHttpClient client;

    private OKHttpClientSingleton(){
        client = new OkHttpClient();
        File myCacheDir = new File(Environment.getDataDirectory().getPath() + "/cache/");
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

    public static OKHttpClientSingleton getInstance(){
        if(mInstance == null)
            mInstance = new OKHttpClientSingleton();
        return mInstance;
    }

    public OkHttpClient getClient(){
        return client;
    }
}
