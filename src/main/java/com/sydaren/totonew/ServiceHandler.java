package com.sydaren.totonew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Makes the HTTP calls to the server. The system property toto.backend, when set (for example
 * http://127.0.0.1:8089), replaces the scheme and host of BACKEND in the urls it is given.
 */
public class ServiceHandler {

	public static final int POST = 2;
	private static final String BACKEND = "https://app-backend.example";

	/**
	 * Sends the params form-urlencoded to url, as the body of a POST when method is POST, and
	 * returns the response body, or null when the call fails.
	 */
	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		String backend = System.getProperty("toto.backend");
		if (backend != null && url.startsWith(BACKEND)) {
			url = backend + url.substring(BACKEND.length());
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (method == POST) {
				StringBuilder form = new StringBuilder();
				for (NameValuePair pair : params) {
					if (form.length() > 0) {
						form.append('&');
					}
					String value = pair.getValue() == null ? "" : pair.getValue();
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws an IOException on an error status.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
