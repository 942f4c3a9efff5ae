package net.dradebex.android.forumrunner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the test command leaves it out): runs the thread view against the stub
 * forum, prints each row of the list and writes the screen to target/threadview.png. Properties:
 * forum.data (the data file), thread (the thread id), branding.NAME (a Branding option),
 * extra.NAME (a launch intent extra, such as extra.adMobPublisherID).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartThreadView extends ForumTestCase {
	/**
	 * Indexed by the adapter's item view type: 0 post, 1 section title, 2 pager, 3 ad, 4 link, 5
	 * vote, as ThreadAdapterTest pins them.
	 */
	private static final String[] TYPES = { "post", "section title", "pager", "ad", "link", "vote" };

	@Test
	public void start() throws Exception {
		// Thread 1 is used when the property is absent or not an integer.
		Intent intent = intent(Integer.getInteger("thread", 1));
		for (String name : System.getProperties().stringPropertyNames()) {
			// Options must be in place before start, since the activity reads them as it builds.
			// The 9 and 6 are the lengths of "branding." and "extra."; the values stay strings.
			if (name.startsWith("branding."))
				Branding.options.put(name.substring(9), System.getProperty(name));
			if (name.startsWith("extra."))
				intent.putExtra(name.substring(6), System.getProperty(name));
		}
		start(intent);
		// About one second of real time lets the background fetches finish, and their posted work
		// runs on the main looper after each pause.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only rows the list has laid out as children are printed.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("[" + TYPES[list.getAdapter().getItemViewType(i)] + "] " + texts(row(i)));
		View screen = activity.getWindow().getDecorView();
		// A width or height of 0 makes createBitmap throw, so the window must have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must exist, or the stream cannot be opened. PNG is lossless and
		// ignores the quality of 100.
		try (FileOutputStream out = new FileOutputStream("target/threadview.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
