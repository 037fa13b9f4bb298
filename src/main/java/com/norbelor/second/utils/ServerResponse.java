/*
 * Sends one blocking HTTP POST with a form-encoded body and returns the whole reply as text. When
 * the backend.url system property is set, it first swaps the fixed origin for that value, which is
 * how the tests reach their local server.
 */
package com.norbelor.second.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;

/** Posts form-encoded pairs to the backend and returns the reply body. */
public class ServerResponse {

    /** Where the system property backend.url is set, it replaces this origin in every URL. */
    private static final String ORIGIN = "https://backend.example";

    /** Returns "" when the request fails; a pair with a null value goes as its name alone. */
    public String callPostResponse(String url, List<NameValuePair> parameters) {
        // Read on every call, so setting or clearing the property affects the very next request.
        String backend = System.getProperty("backend.url");
        if (backend != null) {
            url = url.replace(ORIGIN, backend);
        }
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : parameters) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Each name and each value is encoded on its own, so separators inside a value are
                // escaped: items 101,102,103 go out as items=101%2C102%2C103.
                body.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                if (pair.getValue() != null) {
                    body.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // \\A matches only at the start of the input, so next() returns the whole body; an
            // empty body has no token and gives "".
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
