/*
 * Fetches the real-time configuration through Volley and tells a listener when an update is
 * forced. makeRequest builds a RealTimeConfigRequest with this object as both its success and
 * error listener, and keeps the queued request so cancel can stop it. onResponse and
 * onErrorResponse each clear that reference. Context and listener are held weakly, so a collected
 * Context skips the request or the version check, and a collected listener is not notified.
 */
package mobi.synotor.api.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import mobi.synotor.api.rtconfig.io.RealTimeConfigRequest;
import mobi.synotor.api.rtconfig.model.RealTimeConfiguration;

public class RealtimeConfigurationHelper implements
		Response.Listener<RealTimeConfiguration>, Response.ErrorListener {

	public static interface ConfigurationListener {

		/**
		 * This method will be called if update is forced.
		 * 
		 * @param updateUrl URL of the update to install.
		 */
		public void onForceUpdate(final String updateUrl);
	}

	private final WeakReference<Context> mContext;
	private final WeakReference<ConfigurationListener> mListener;

	private Request mRequest;

	public RealtimeConfigurationHelper(final Context context, final ConfigurationListener listener) {
		mContext = new WeakReference<Context>(context);
		mListener = new WeakReference<ConfigurationListener>(listener);
	}

	public void makeRequest(final RequestQueue queue, final String developerId) {
		final Context context = mContext.get();
		if (context != null) {
			// The developer id becomes the request's access token, and the package name comes from
			// the live Context.
			RealTimeConfigRequest.Builder builder = new RealTimeConfigRequest.Builder(developerId, context.getPackageName());
			mRequest = queue.add(builder.build(this, this));
		}
	}

	public void cancel() {
		if (mRequest != null) {
			mRequest.cancel();
		}
	}

	@Override
	public void onResponse(RealTimeConfiguration response) {
		mRequest = null;

		final Context context = mContext.get();

		if (context != null) {
			// Catching Exception covers a NameNotFoundException from getPackageInfo and anything
			// the listener throws, logging it instead of letting it propagate out of the response
			// callback.
			try {
				int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

				boolean forceUpdate = response.isForceUpdate();
				boolean versionListed = contains(versionCode,
						response.getVersionCodes());

				// versionCodes lists exempt builds. With forceUpdate true and versionCodes [12,
				// 13], installed build 11 gets onForceUpdate with the update URL, while build 12
				// gets nothing. When forceUpdate is false, no build is notified.
				if(forceUpdate && !versionListed) {
					ConfigurationListener listener = mListener.get();
					if (listener != null) {
						listener.onForceUpdate(response.getUpdateUrl());
					}
				}
			} catch (Exception e) {
				Log.e("THREAD", e.toString());
			}
		}


	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mRequest = null;
		Log.i("RESPONCE", "Error");
	}

	/**
	 * A linear scan. An empty array returns false, so a forced update with no listed codes
	 * notifies every installed build.
	 */
	private static boolean contains(final int value, final int[] values) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
