/*
 * Provides a blocking form POST that returns the response body as text, and a check that such a
 * body is a JSON object with a data key. The POST returns null after any failure, and the check
 * then gives false.
 */
package com.obtatec.preinstallation.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	private static final String TAG = "Preinstallation";
	/**
	 * Applies to both the connect and the read, so a server that stops answering ends the call
	 * with null after at most ten seconds per stage.
	 */
	private static final int TIME_OUT_MS = 10 * 1000;

	/**
	 * Posts the map as a form.
	 * @return the answer's body, null when the request failed
	 */
	public static String postData(String url, Map<String, String> map) {
		StringBuilder form = new StringBuilder();
		HttpURLConnection con = null;
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (form.length() > 0) {
					form.append("&");
				}
				// Keys and values are form-encoded, so the pairs a=1 and b=x y become a=1&b=x+y. A
				// null value throws, and the POST then returns null.
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(TIME_OUT_MS);
			con.setReadTimeout(TIME_OUT_MS);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws for an HTTP status of 400 or above, so an error page also ends
			// in null.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int size;
			while ((size = in.read(buffer)) != -1) {
				body.write(buffer, 0, size);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			LogUtils.loge(TAG, "post data error", e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * @return whether the answer is a JSON object with data
	 */
	public static boolean isRequestDataSuccess(String jsonString) {
		// A null body, from a failed POST, counts as failure without parsing.
		if (jsonString == null) {
			return false;
		}
		try {
			return new JSONObject(jsonString).has("data");
		} catch (JSONException e) {
			return false;
		}
	}
}
