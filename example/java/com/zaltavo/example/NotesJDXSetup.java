/*
 * Links the example app's mapping resource to its database initializer and returns the shared JDX
 * setup for that mapping. getInstance first records the mapping resource and the Initializer
 * class, keyed by the same resource id, and only then asks the base class for the instance. This
 * order matters because the base class builds the setup from those registrations. On a brand-new
 * database, the Initializer seeds one note.
 */
package com.zaltavo.example;

import android.content.ContextWrapper;

import com.zaltavo.jdxandroid.BaseAppSpecificJDXSetup;
import com.zaltavo.jdxandroid.DatabaseAndJDX_Initializer;
import com.zaltavo.jdxandroid.JDXHelper;
import com.zaltavo.jdxandroid.JDXSeqUtil;
import com.zaltavo.jdxandroid.JDXSetup;

/**
 * The example app's JDX setup: its mapping is the raw resource notes_orm, and a new database
 * gets a first note.
 */
public class NotesJDXSetup extends BaseAppSpecificJDXSetup {

    public static class Initializer extends DatabaseAndJDX_Initializer {
        public Initializer(ContextWrapper context, String databaseName, int databaseVersion,
                String ormFileName, boolean forceCreateSchema) {
            super(context, databaseName, databaseVersion, ormFileName, forceCreateSchema);
        }

        @Override
        protected void populateDatabase(JDXSetup jdxSetup, boolean newDB) throws Exception {
            // An existing database is left as it is, so the welcome note is written only once.
            if (newDB) {
                // The id is narrowed from long to int to fit Note.noteId.
                long noteId = new JDXSeqUtil("NoteSeq", jdxSetup, 10).getNextSeq();
                new JDXHelper(jdxSetup).insert(new Note((int) noteId, "Welcome"), true);
            }
        }
    }

    public static JDXSetup getInstance(ContextWrapper context) throws Exception {
        setORMFileResourceId(R.raw.notes_orm);
        setDatabaseAndJDX_InitializerClass(R.raw.notes_orm, Initializer.class);
        return getInstance(R.raw.notes_orm, context);
    }
}
