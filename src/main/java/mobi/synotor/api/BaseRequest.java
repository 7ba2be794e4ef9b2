/*
 * Turns Volley network responses into typed results. The constructor builds the request URL from a
 * Settings' method, base URL and query parameters. parseNetworkResponse decodes the body with the
 * charset named in the response headers, passes the text to the subclass's parseResponse, and the
 * result goes to the listener given at construction. The cache entry attached to a success follows
 * the server's headers by default, or a fixed lifetime when the strategy is MANUAL. Strategy and
 * TTL must be set before the response is parsed to take effect.
 */
package mobi.synotor.api;

import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.synotor.api.utils.NetworkUtils;

import org.json.JSONException;

/**
 * A Volley request whose body is decoded as text and handed to {@link #parseResponse(String)}.
 */
public abstract class BaseRequest<T> extends Request<T> {

    public enum CachingStrategy {
        /** Cache as the server's headers say. */
        HEADERS,
        /** Cache for the TTL set with setCachingTtl, whatever the server's headers say. */
        MANUAL
    }

    /**
     * Method and URL of a request. GET parameters go into the URL's query, for any method.
     */
    public static class Settings {
        private final int method;
        private final String url;
        /**
         * Insertion order is kept, so query parameters appear in the URL in the order they were
         * first set. Setting the same key again replaces its value without moving it.
         */
        private final Map<String, String> getParams = new LinkedHashMap<>();

        public Settings(int method, String url) {
            this.method = method;
            this.url = url;
        }

        public void setGetParam(String key, String value) {
            getParams.put(key, value);
        }

        String buildUrl() {
            // Parameters are appended to any query the base URL already has rather than replacing
            // it.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : getParams.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            return builder.build().toString();
        }
    }

    private final Response.Listener<T> mListener;
    private CachingStrategy mCachingStrategy = CachingStrategy.HEADERS;
    /**
     * Zero until setCachingTtl is called, so a MANUAL entry without a TTL expires as soon as it is
     * stored.
     */
    private long mCachingTtl;

    public BaseRequest(Settings settings, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(settings.method, settings.buildUrl(), errorListener);
        mListener = listener;
    }

    public void setCachingStrategy(CachingStrategy cachingStrategy) {
        mCachingStrategy = cachingStrategy;
    }

    /**
     * @param ttl seconds a MANUAL cache entry stays fresh.
     */
    public void setCachingTtl(long ttl) {
        mCachingTtl = ttl;
    }

    protected abstract T parseResponse(String response)
            throws JsonSyntaxException, JSONException, VolleyError;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, NetworkUtils.parseCharset(response.headers));
            // cacheEntry runs only after parseResponse returns, so a failed parse produces no
            // cache entry.
            return Response.success(parseResponse(body), cacheEntry(response));
        } catch (JsonSyntaxException | JSONException e) {
            return Response.error(new ParseError(e));
        } catch (VolleyError e) {
            return Response.error(e);
        }
    }

    private Cache.Entry cacheEntry(NetworkResponse response) {
        if (mCachingStrategy != CachingStrategy.MANUAL) {
            return HttpHeaderParser.parseCacheHeaders(response);
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = response.headers;
        entry.etag = response.headers.get("ETag");
        entry.serverDate = System.currentTimeMillis();
        // Example: a TTL of 300 gives ttl = now + 300000 ms. Soft and hard TTL are equal, so there
        // is no period in which Volley serves the entry while refreshing it.
        entry.softTtl = entry.ttl = entry.serverDate + mCachingTtl * 1000;
        return entry;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
