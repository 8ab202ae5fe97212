package com.zaltavo.jdxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltavo.example.Note;
import com.zaltavo.example.NotesActivity;
import com.zaltavo.example.NotesJDXSetup;
import com.zaltavo.example.R;
import com.zaltavo.jdx.TestLicence;
import com.zaltavo.jx.JXResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AndroidListTest {
	private static final String NOTE = Note.class.getName();
	private final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService background = new PausedExecutorService();
	private final ViewGroup parent = new FrameLayout(app);

	@Before
	public void setUp() throws Exception {
		TestLicence.licensed();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void cleanup() {
		BaseAppSpecificJDXSetup.cleanup(R.raw.notes_orm);
		background.shutdownNow();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Shows each note's text in a TextView, as the example app does. */
	private static View newView(Context context) {
		return new TextView(context);
	}

	private static void bind(View view, Object note) {
		((TextView) view).setText(((Note) note).text);
	}

	@Test
	public void asyncQueryResultsArriveWhenTheMainLooperRuns() throws Exception {
		JDXSetup setup = NotesJDXSetup.getInstance(app);
		JXResource pooled = setup.checkoutJXResource();
		setup.checkinJXResource(pooled);
		List<JDXQueryResults> delivered = new ArrayList<>();
		new JDXQueryAsyncTask(setup, delivered::add).execute(new JDXQueryAsyncParameters(NOTE, null, -1, 0, null));
		background.runAll();
		assertTrue(delivered.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(delivered.get(0).getException());
		assertEquals("Welcome", ((Note) delivered.get(0).getObjects().get(0)).text);
		assertSame(pooled, setup.checkoutJXResource()); // the task left no resource checked out
	}

	@Test
	public void simpleAdaptersFillViews() throws Exception {
		BaseAdapter adapter = new SimpleObjectListAdapter(app, NotesJDXSetup.getInstance(app), NOTE, "text='Welcome'") {
			public View newView(Context context, Object object, ViewGroup parent) {
				return AndroidListTest.newView(context);
			}

			public void bindView(View view, Context context, Object object) {
				bind(view, object);
			}
		};
		assertEquals(1, adapter.getCount());
		assertEquals("Welcome", text(adapter.getView(0, null, parent)));

		// The example's activity: an async adapter, filled when its query is done.
		NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
		BaseAdapter async = (BaseAdapter) activity.getListAdapter();
		assertEquals(0, async.getCount());
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, async.getCount());
		assertEquals("Welcome", text(async.getView(0, null, activity.getListView())));
	}

	@Test
	public void streamingAdapterPagesThroughTheQueryAndClosesIt() throws Exception {
		JDXSetup setup = NotesJDXSetup.getInstance(app);
		JDXHelper helper = new JDXHelper(setup);
		for (int id = 2; id <= 6; id++)
			helper.insert(new Note(id, "Note " + id), true);
		JXResource pooled = setup.checkoutJXResource();
		setup.checkinJXResource(pooled);
		for (boolean descendants : new boolean[] { true, false }) {
			SimpleStreamingObjectsListAdapter adapter = new SimpleStreamingObjectsListAdapter(
					app, setup, NOTE, "noteId", "noteId > 1", 2, descendants) {
				public View newView(Context context, Object object, ViewGroup parent) {
					return AndroidListTest.newView(context);
				}

				public void bindView(View view, Context context, Object object) {
					bind(view, object);
				}
			};
			adapter.setFetchCount(2);
			assertEquals(5, adapter.getCount());
			assertEquals("Note 3", text(adapter.getView(1, null, parent))); // the first batch
			assertEquals("Note 5", text(adapter.getView(3, null, parent))); // fetched: 4, 5
			assertEquals("Note 6", text(adapter.getView(4, null, parent))); // fetched: 6, and the end
			assertNull(adapter.getItem(5));
			// At its end the stream was closed and its resource checked back in.
			assertSame(pooled, setup.checkoutJXResource());
			setup.checkinJXResource(pooled);
		}
	}
}
