/*
 * Sends a form-encoded POST on a new thread with the store's cookies, saves the cookies of the
 * reply, and passes the result to the handler. Every addParam call must come before post, because
 * the thread reads params when it runs.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.os.Handler;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A form POST on a background thread. The handler, if any, gets what 2 with the body as a String,
 * or what 1 with the Exception.
 */
public class HttpConnection {
	private Handler handler;
	private CookieStore cookieStore;
	private StringBuilder params = new StringBuilder();

	public HttpConnection(Handler handler, CookieStore cookieStore) {
		this.handler = handler;
		this.cookieStore = cookieStore;
	}

	public void addParam(String name, String value) {
		if (params.length() > 0)
			params.append('&');
		// Both name and value are URL-encoded in UTF-8, so "a b" is sent as "a+b".
		params.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	public void post(final String url) {
		new Thread() {
			public void run() {
				Object result;
				int what = 2;
				try {
					URI uri = new URI(url);
					HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("Cookie", cookieStore.getCookieStringForURI(uri));
					connection.getOutputStream().write(params.toString().getBytes(StandardCharsets.UTF_8));
					// Cookies are saved before the body is read. An error status then makes
					// getInputStream throw, which becomes what 1.
					cookieStore.put(uri, connection.getHeaderFields());
					result = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				} catch (Exception e) {
					result = e;
					what = 1;
				}
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(what, result));
			}
		}.start();
	}
}
