/*
 * Builds and parses the request for the real-time configuration. Callers create a Builder with an
 * access token and package name, then call build with Volley listeners. build fills a Settings
 * object with the method, URL and two parameters, and sets manual caching with a fixed TTL.
 * parseResponse later turns the JSON body into a RealTimeConfiguration with Gson.
 */
package mobi.synotor.api.rtconfig.io;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import mobi.synotor.api.BaseRequest;
import mobi.synotor.api.rtconfig.model.RealTimeConfiguration;

import org.json.JSONException;

public class RealTimeConfigRequest extends BaseRequest<RealTimeConfiguration> {

	private static final String CONFIG_EXT = "/config";

	/**
	 * Private, so instances come only from Builder.build, which also applies the caching settings.
	 */
	private RealTimeConfigRequest(Settings settings,
			Response.Listener<RealTimeConfiguration> listener,
			Response.ErrorListener errorListener) {
		super(settings, listener, errorListener);
	}

	public static class Builder {

		private final String mAccessToken;
		private final String mPackageName;

		public Builder(String accessToken, String packageName) {
			mAccessToken = accessToken;
			mPackageName = packageName;
		}

		/**
		 * Create a new real-time configuration request instance.
		 * 
		 * @param listener Listener for result data.
		 * @param errorListener Listener for result error.
		 * @return A new request.
		 */
		public RealTimeConfigRequest build(
				Response.Listener<RealTimeConfiguration> listener,
				Response.ErrorListener errorListener) {
			// The access token goes out under the key application_id and the package name under
			// the key package, both added through setGetParam.
			final Settings settings = new Settings(Method.POST, "https://rtconfig.example"
					+ CONFIG_EXT);
			settings.setGetParam("application_id", mAccessToken);
			settings.setGetParam("package", mPackageName);
			final RealTimeConfigRequest request = new RealTimeConfigRequest(
					settings, listener, errorListener);
			request.setCachingStrategy(CachingStrategy.MANUAL);
			request.setCachingTtl(60 * 60 * 24 * 7); // 7 days
			return request;
		}

	}

	@Override
	protected RealTimeConfiguration parseResponse(String source)
			throws JsonSyntaxException, JSONException, VolleyError {

		// A new Gson is created on each call. Malformed JSON throws JsonSyntaxException to the
		// caller, and keys absent from the JSON keep the field defaults declared in
		// RealTimeConfiguration.
		Gson gson = new Gson();
		return gson.fromJson(source, RealTimeConfiguration.class);
	}
}
