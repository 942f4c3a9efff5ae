package net.dradebex.android.forumrunner.utils.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the cookies that the forum sets, its session cookie among them.
 */
public class CookieStore extends CookieManager {
	public CookieStore() {
		// A null store uses the default in-memory store; cookies are accepted only from the server
		// that set them.
		super(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * @return the Cookie header's value for the URI, "" when it has none
	 */
	public String getCookieStringForURI(URI uri) throws IOException {
		// The manager answers with request headers; "Cookie" is absent when nothing matches.
		List<String> cookies = get(uri, new HashMap<String, List<String>>()).get("Cookie");
		// Several values are joined as in one header, e.g. "a=1; b=2".
		return cookies == null ? "" : String.join("; ", cookies);
	}
}
