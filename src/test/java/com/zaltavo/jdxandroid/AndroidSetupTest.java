package com.zaltavo.jdxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.zaltavo.example.Note;
import com.zaltavo.example.NotesJDXSetup;
import com.zaltavo.example.R;
import com.zaltavo.jdx.TestLicence;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidSetupTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void cleanup() {
		BaseAppSpecificJDXSetup.cleanup(R.raw.notes_orm);
	}

	private int notes() throws Exception {
		return new JDXHelper(NotesJDXSetup.getInstance(app)).getObjectCount(Note.class.getName(), null, "noteId");
	}

	@Test
	public void createsKeepsAndForcesTheSchemaFromTheRawMapping() throws Exception {
		TestLicence.licensed();
		JDXSetup setup = NotesJDXSetup.getInstance(app);
		assertSame(setup, NotesJDXSetup.getInstance(app));
		assertEquals(1, notes()); // the new database's schema, and the note of the populate hook
		new JDXHelper(setup).insert(new Note(100, "Kept"), true);

		BaseAppSpecificJDXSetup.cleanup(R.raw.notes_orm);
		assertEquals(2, notes()); // the database is no longer new: kept as it was
		BaseAppSpecificJDXSetup.cleanup(R.raw.notes_orm);
		SQLiteDatabase db = app.openOrCreateDatabase("notes.db", 0, null);
		assertEquals(2, db.getVersion()); // DATABASE_VERSION of the mapping
		db.close();

		BaseAppSpecificJDXSetup.setForceCreateSchema(R.raw.notes_orm, true);
		assertEquals(1, notes()); // made anew, and populated again
	}

	@Test
	public void aDatabaseOfVersionZeroIsStoredAsVersionOne() throws Exception {
		TestLicence.licensed();
		File orm = new File(app.getFilesDir(), "notes0.jdx");
		try (InputStream in = app.getResources().openRawResource(R.raw.notes_orm)) {
			Files.copy(in, orm.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		DatabaseAndJDX_Initializer initializer = new DatabaseAndJDX_Initializer(app, "notes0.db", 0, orm.getPath(), false);
		initializer.execute();
		initializer.close();
		SQLiteDatabase db = app.openOrCreateDatabase("notes0.db", 0, null);
		assertEquals(1, db.getVersion()); // a stored 0 would make every start a new database
		db.close();
	}

	@Test
	public void aMappingResourceIdNotSetOrNotThereIsReportedAsAnError() throws Exception {
		TestLicence.licensed();
		try {
			BaseAppSpecificJDXSetup.getInstance(R.raw.notes_orm, app);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("setORMFileResourceId"));
		}
		int missing = R.raw.notes_orm + 1;
		BaseAppSpecificJDXSetup.setORMFileResourceId(missing);
		try {
			BaseAppSpecificJDXSetup.getInstance(missing, app);
			fail();
		} catch (Resources.NotFoundException e) {
			BaseAppSpecificJDXSetup.cleanup(missing);
		}
	}
}
