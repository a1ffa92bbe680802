package com.dravevel.resource.investigation.verification.net;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RobustRepository {
    /** Names the server (scheme, host and port) that takes the place of every address the app uses. */
    public static final String SERVER_PROPERTY = "verification.server";

    public static final RobustService service = new Retrofit.Builder()
            .baseUrl(address("https://api.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(RobustService.class);

    public static RobustService getService() {
        return service;
    }

    /** The given address, or the same path on the server that the setting names. */
    public static String address(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server.replaceAll("/+$", ""));
    }
}
