// Replacement for an image loading library that is not served: it fetches the image over HTTP
// with the given cookie string on a background thread, decodes it and sets it on the view, and
// keeps each decoded image for the next bind of the same URL.
package com.google.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
	public enum BindResult { OK, LOADING, ERROR }

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	private static ImageLoader instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/** The URL each view was last bound to; a late image for an earlier URL is dropped. */
	private final Map<ImageView, String> bound = new WeakHashMap<ImageView, String>();

	public static synchronized ImageLoader get(Context context) {
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	/**
	 * @return OK when the image was cached and is set, LOADING when it is being fetched, ERROR for
	 *         a URL that cannot be fetched
	 */
	public BindResult bind(final ImageView view, final String url, final Callback callback, final String cookieString) {
		bound.put(view, url);
		if (cache.containsKey(url)) {
			view.setImageBitmap(cache.get(url));
			return BindResult.OK;
		}
		final URL location;
		try {
			location = new URL(url);
		} catch (IOException e) {
			return BindResult.ERROR;
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					URLConnection connection = location.openConnection();
					if (cookieString != null)
						connection.setRequestProperty("Cookie", cookieString);
					InputStream in = connection.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null)
						error = new IOException("not an image: " + url);
				} catch (Throwable t) {
					error = t;
				}
				final Bitmap image = bitmap;
				final Throwable failure = error;
				handler.post(new Runnable() {
					public void run() {
						if (image != null)
							cache.put(url, image);
						if (!url.equals(bound.get(view)))
							return;
						if (image != null)
							view.setImageBitmap(image);
						if (callback == null)
							return;
						if (image != null)
							callback.onImageLoaded(view, url);
						else
							callback.onImageError(view, url, failure);
					}
				});
			}
		}.start();
		return BindResult.LOADING;
	}
}
