/*
 * Converts a post's HTML into views appended to a LinearLayout. TagSoup parses postText, and a SAX
 * handler gathers the text, collapsing whitespace and turning br, p and div into line breaks. At
 * each img with a src, the pending text is flushed to a TextView and an ImageView is added and
 * bound through the image loader with that URL's forum cookies. The URL is also recorded in the
 * caller's images list unless an equal entry exists. Leftover text is flushed at the end of the
 * document.
 */
package net.dradebex.android.forumrunner.utils;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.data.Post;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a post's HTML into views: a TextView for each run of text and an ImageView, loaded through
 * the image loader, for each image. Each image is recorded once in the images list, by its URL.
 */
public class PostParser {
	private ForumRunnerApplication app;
	private Parser parser;
	private ImageLoader imageLoader;
	/**
	 * Supplied and owned by the caller. Each entry is a map with the single key url.
	 */
	private ArrayList<HashMap<String, String>> images;

	public PostParser(ForumRunnerApplication app, Parser parser, ImageLoader imageLoader, ArrayList<HashMap<String, String>> images) {
		this.app = app;
		this.parser = parser;
		this.imageLoader = imageLoader;
		this.images = images;
	}

	public void convert(Post post, final LinearLayout layout) {
		final StringBuilder text = new StringBuilder();
		// The handler is replaced on every call, so one parser converts posts one at a time.
		parser.setContentHandler(new DefaultHandler() {
			public void characters(char[] ch, int start, int length) {
				// Each whitespace run becomes one space: "a\n   b" becomes "a b".
				text.append(new String(ch, start, length).replaceAll("\\s+", " "));
			}

			public void startElement(String uri, String name, String qName, Attributes atts) {
				if (name.equals("br") || name.equals("p") || name.equals("div")) {
					text.append('\n');
				} else if (name.equals("img") && atts.getValue("src") != null) {
					// Flushes the pending text first, so text and images keep their order in the
					// layout.
					addText(layout, text);
					String src = atts.getValue("src");
					ImageView image = new ImageView(layout.getContext());
					layout.addView(image);
					String cookieString = null;
					try {
						// A src that is not a valid URI leaves cookieString null, and the image is
						// still bound.
						cookieString = app.cookieStore.getCookieStringForURI(new URI(src));
					} catch (Exception e) {
						e.printStackTrace();
					}
					imageLoader.bind(image, src, null, cookieString);
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("url", src);
					// HashMap equality compares contents, so a second image with the same URL is
					// skipped.
					if (!images.contains(entry))
						images.add(entry);
				}
			}

			public void endDocument() {
				addText(layout, text);
			}
		});
		try {
			parser.parse(new InputSource(new StringReader(post.postText)));
		} catch (Exception e) {
			// Parse failures reach the caller as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private void addText(LinearLayout layout, StringBuilder text) {
		// Trimming drops leading and trailing breaks; a run of only whitespace adds no view.
		String s = text.toString().trim();
		text.setLength(0);
		if (s.length() > 0) {
			TextView view = new TextView(layout.getContext());
			view.setText(s);
			view.setTextSize(Theme.getFontSize());
			layout.addView(view);
		}
	}
}
