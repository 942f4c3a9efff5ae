/*
 * Checks that ThreadAdapter gives each row class its own view type, keeps a per-type count that
 * follows adds and removes, and enables only some types. The two helpers read back the type of
 * every row and the counts of types 0 to 5.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.DiggTitle;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;

import org.junit.Test;

public class ThreadAdapterTest extends ForumTestCase {
	private static int[] types(ThreadAdapter adapter) {
		int[] types = new int[adapter.getCount()];
		for (int i = 0; i < types.length; i++)
			types[i] = adapter.getItemViewType(i);
		return types;
	}

	private static int[] counts(ThreadAdapter adapter) {
		int[] counts = new int[6];
		for (int type = 0; type < 6; type++)
			counts[type] = adapter.getCountType(type);
		return counts;
	}

	@Test
	public void rowsKeepTheirTypesThroughAddAndRemove() throws Exception {
		ThreadAdapter adapter = new ThreadAdapter(start(intent(1)));
		// Eight objects go in but only seven types come out, because the plain string is not kept
		// as a row. The types then run post 0, section title 1, pager 2, ad 3, link 4 and vote 5.
		for (Object row : new Object[] { new SectionTitle(), new Pager(), new Post(), new WebAd(), new LinkRow(), new DiggTitle(), new Post(), "not a row" })
			adapter.add(row);
		assertArrayEquals(new int[] { 1, 2, 0, 3, 4, 5, 0 }, types(adapter));
		// The two posts give a count of 2 for type 0, and every other type appears once.
		assertArrayEquals(new int[] { 2, 1, 1, 1, 1, 1 }, counts(adapter));
		// A type past 5 counts as 0 rather than failing.
		assertEquals(0, adapter.getCountType(6));
		boolean[] enabled = new boolean[7];
		for (int i = 0; i < 7; i++)
			enabled[i] = adapter.isEnabled(i);
		// Section titles, pagers and vote rows are not enabled, while posts, ads and links are.
		assertArrayEquals(new boolean[] { false, false, true, true, true, false, true }, enabled);

		adapter.remove(2);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0 }, types(adapter));
		adapter.remove(0);
		assertArrayEquals(new int[] { 2, 3, 4, 5, 0 }, types(adapter));
		adapter.removeLast();
		assertArrayEquals(new int[] { 2, 3, 4, 5 }, types(adapter));
		// The section title and both posts are gone, which leaves one each of pager, ad, link and
		// vote.
		assertArrayEquals(new int[] { 0, 0, 1, 1, 1, 1 }, counts(adapter));
		adapter.removeAll();
		assertEquals(0, adapter.getCount());
		assertArrayEquals(new int[6], counts(adapter));
	}
}
