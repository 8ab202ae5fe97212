package com.zaltavo.jdxandroid;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zaltavo.example.Note;
import com.zaltavo.example.NotesJDXSetup;
import com.zaltavo.example.R;
import com.zaltavo.jdx.TestLicence;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelperTest {
	private static final String NOTE = Note.class.getName();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void cleanup() {
		BaseAppSpecificJDXSetup.cleanup(R.raw.notes_orm);
	}

	@Test
	public void crudQueriesSqlAndSequencesThroughTheHelper() throws Exception {
		TestLicence.licensed();
		JDXSetup setup = NotesJDXSetup.getInstance(app);
		JDXHelper helper = new JDXHelper(setup);
		// The populate hook took the first block of NoteSeq (1..10) for the welcome note.
		JDXSeqUtil noteSeq = new JDXSeqUtil("NoteSeq", setup, 10);
		int milk = (int) noteSeq.getNextSeq();
		int bob = (int) noteSeq.getNextSeq();
		assertEquals(11, milk);
		assertEquals(12, bob);

		helper.insert(new Note(milk, "Buy milk"), true);
		helper.insert(new Note(bob, "Call Bob"), true);
		assertEquals(3, helper.getObjectCount(NOTE, null, "noteId"));
		assertEquals(1, helper.getObjectCount(NOTE, "text='Call Bob'", "noteId"));
		List byText = helper.getObjectsByNamedQuery(NOTE, "byText", Arrays.asList("Buy milk"), -1, true, null);
		assertEquals(milk, ((Note) byText.get(0)).noteId);
		assertEquals(1, helper.getObjectsByNamedQuery(NOTE, "byText", Arrays.asList("Welcome"), -1).size());

		Note call = (Note) helper.getObjectById(NOTE, "noteId=" + bob, true, null);
		call.text = "Call Ann";
		helper.update(call, true);
		assertEquals(bob, ((Note) helper.getObjects(NOTE, "text='Call Ann'").get(0)).noteId);
		helper.delete(call, true);
		helper.delete2(NOTE, "noteId=" + milk);
		assertEquals(1, helper.getObjects(NOTE, null).size());

		assertEquals(1, helper.SQLStatement("UPDATE Note SET text='Hello' WHERE noteId=1", 0));
		assertEquals(1, helper.SQLQuery("SELECT text FROM Note WHERE text='Hello'", -1, 0).size());
		assertEquals(21, helper.getNextSeq("NoteSeq", 10));
	}
}
