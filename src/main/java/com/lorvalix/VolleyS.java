package com.lorvalix;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * One Volley request queue for the whole app. It is built on HurlStack (HttpURLConnection), started once
 * and kept for the life of the process.
 */
public class VolleyS {

	private static VolleyS mVolleyS = null;
	private RequestQueue mRequestQueue;

	private VolleyS(Context context) {
		mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
				new BasicNetwork(new HurlStack()));
		mRequestQueue.start();
	}

	public static synchronized VolleyS getInstance(Context context) {
		if (mVolleyS == null) {
			mVolleyS = new VolleyS(context.getApplicationContext());
		}
		return mVolleyS;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
