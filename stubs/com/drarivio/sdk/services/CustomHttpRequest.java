// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CustomHttpRequest {
    /** A real HTTP GET on a background thread; non-2xx or an I/O error fails. */
    public static void get(URL url, Callback<String> callback) {
        new Thread(() -> {
            Reply.Call<String> answer;
            try {
                String body = fetch(url);
                answer = () -> body;
            } catch (IOException e) {
                answer = () -> { throw e; };
            }
            Reply.later(callback, answer);
        }).start();
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
