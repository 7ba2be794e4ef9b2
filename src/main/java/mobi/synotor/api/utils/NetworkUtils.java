/*
 * Provides HTTP helpers used around Volley and OkHttp. parseCharset and the two toString overloads
 * turn a Volley NetworkResponse into readable text using the Content-Type charset. getResponse
 * fetches a URL through one lazily created OkHttp client, and hasAmazonImage checks an image URL's
 * content type. The static client is the only shared state, and both network methods block the
 * calling thread.
 */
package mobi.synotor.api.utils;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NetworkUtils {


    public static final String TAG = NetworkUtils.class.getSimpleName();


    private static OkHttpClient client;


    private NetworkUtils() {
    }

    /**
     * Skips the first ;-separated part, the media type, and checks each later part for a key
     * exactly equal to lowercase charset with a single = sign. For "text/html;
     * charset=ISO-8859-1", the second part trims to charset=ISO-8859-1 and that charset is
     * returned. A quoted value such as charset="utf-8" keeps its quotes, so Charset.forName
     * throws, the error is logged and the loop continues. With no Content-Type or no usable
     * charset, the method returns UTF-8.
     */
    public static Charset parseCharset(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2 && pair[0].equals("charset")) {
                    try {
                        return Charset.forName(pair[1]);
                    } catch (IllegalCharsetNameException e) {
                        Log.e(TAG, "Provided charset " + pair[1] + " is invalid.");
                    } catch (UnsupportedCharsetException e) {
                        Log.e(TAG, "Provided charset " + pair[1] + " is not supported.");
                    }

                }
            }
        }
        return Charset.forName("UTF-8");
    }


    /**
     * For a null response the charset passed on is null, but the two-argument overload returns ""
     * before it uses the charset.
     */
    public static String toString(NetworkResponse response) {
        return toString(response, response != null ? parseCharset(response.headers) : null);
    }

    public static String toString(NetworkResponse response, Charset charset) {
        if (response == null) {
            return "";
        }

        // The output is "Status: " plus the code, a newline, "Headers: " plus the headers map's
        // toString, a newline, then the body decoded with the given charset.
        final StringBuilder bd = new StringBuilder();
        bd.append("Status: ").append(response.statusCode).append("\n");
        bd.append("Headers: ").append(response.headers).append("\n");
        bd.append(new String(response.data, charset));
        return bd.toString();
    }

    /**
     * The first call creates the shared client with a 5-second connect timeout, and later calls
     * reuse that client and its settings. execute() runs the call synchronously. A returned
     * response is still open, so the caller must close its body.
     */
    public static Response getResponse(String url){
        if(client==null){
            client = new OkHttpClient();
            client.setConnectTimeout(5, TimeUnit.SECONDS);
        }
        try {

            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();

            // Returns the response only for a success status; any other status, or an IOException,
            // yields null. An unsuccessful response's body is closed, which frees its connection.
            if (!response.isSuccessful()) {
                response.body().close();
            } else {
                return response;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens a blocking connection, and closes it once the content type is read. Returns true only
     * when the content type is exactly "image/jpeg", so "image/jpeg; charset=..." returns false.
     */
    public static boolean hasAmazonImage(String imageUrl){
        try {
            final URL url = new URL(imageUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            String contentType = conn.getContentType();
            conn.disconnect();
           // Comparing from the literal makes a null content type return false. A malformed URL
           // throws MalformedURLException, which is an IOException, and also ends in false.
           if("image/jpeg".equals(contentType)){
               return true;
           }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }

}
