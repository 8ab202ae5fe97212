/*
 * Builds dept.jdx copies with a given DATABASE_VERSION and runs a DatabaseAndJDX_Initializer
 * subclass on them. The tests check when the database is created and seeded, kept, upgraded, or
 * recreated by force. Each Initializer records the newDB flag of every populateDatabase call, and
 * only a new database gets the seed department. A separate test turns DCD's licence flag off and
 * runs DCD on a bad key file to check the log report.
 */
package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXUtilities;
import com.zaltavo.testmodel.Dept;
import com.zaltavo.testmodel.Emp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The schema made at set-up (DatabaseAndJDX_Initializer through SchemaGenerator), and DCD's licence file report. */
public class SchemaSetupTest {
	static final String DIR = "target/schema-setup/";
	static final String MAPPING = DIR + "dept.jdx";

	/** Records each populateDatabase call and adds a department to a new database. */
	static class Initializer extends DatabaseAndJDX_Initializer {
		/**
		 * One entry per populateDatabase call, holding that call's newDB value.
		 */
		final List<Boolean> populated = new ArrayList<Boolean>();

		Initializer(boolean force) throws Exception {
			super(MAPPING, force);
		}

		@Override
		protected void populateDatabase(JDXSetup setup, boolean newDB) throws Exception {
			populated.add(newDB);
			if (newDB)
				insert(setup, new Dept(1, "Sales", new Emp(10, 1, "Ann")));
		}
	}

	static void insert(JDXSetup setup, Dept dept) throws Exception {
		JXResource r = setup.checkoutJXResource();
		try {
			r.getJDXHandle().insert(dept, JDXS.FLAG_DEEP, null);
		} finally {
			setup.checkinJXResource(r);
		}
	}

	static int depts(JDXSetup setup) throws Exception {
		JXResource r = setup.checkoutJXResource();
		try {
			return r.getJDXHandle().query(Dept.class.getName(), null, JDXS.ALL, JDXS.FLAG_DEEP, null).size();
		} finally {
			setup.checkinJXResource(r);
		}
	}

	/** dept.jdx, its database in DIR, as the properties file of an initializer for the given database version. */
	static Initializer initialize(int version, boolean force) throws Exception {
		// The copy points the database at DIR and puts a DATABASE_VERSION line just before the
		// first line that starts with ";".
		String text = new String(Files.readAllBytes(Paths.get("src/test/resources/mappings/dept.jdx")), "UTF-8")
				.replace("target/dept.db", DIR + "dept.db").replaceFirst("\n;", "\nDATABASE_VERSION " + version + "\n;");
		Files.write(Paths.get(MAPPING), text.getBytes("UTF-8"));
		Initializer initializer = new Initializer(force);
		initializer.execute();
		return initializer;
	}

	@Test
	public void initializerCreatesKeepsUpgradesAndRecreatesTheDatabase() throws Exception {
		TestLicence.licensed();
		new File(DIR).mkdirs();
		// Deleting the file makes the first run see a new database.
		new File(DIR + "dept.db").delete();

		// The first run creates and seeds the database: populated is [true] and there is 1
		// department.
		Initializer created = initialize(1, false);
		assertEquals(List.of(true), created.populated);
		assertEquals(1, depts(created.getJdxSetup()));
		created.close();

		// The same version keeps the database with no upgrade, and Support is added as a second
		// department.
		Initializer kept = initialize(1, false);
		assertEquals(List.of(false), kept.populated);
		assertFalse(kept.getDbUpgraded());
		insert(kept.getJdxSetup(), new Dept(2, "Support"));
		kept.close();

		// Version 2 after version 1 is reported as an upgrade from 1 to 2, and both departments
		// are kept.
		Initializer upgraded = initialize(2, false);
		assertEquals(List.of(false), upgraded.populated);
		assertTrue(upgraded.getDbUpgraded());
		assertEquals(1, upgraded.getOldDBVersion());
		assertEquals(2, upgraded.getNewDBVersion());
		assertEquals(2, depts(upgraded.getJdxSetup()));
		upgraded.close();

		// Forcing recreates the database, so only the seeded department is left.
		Initializer forced = initialize(2, true);
		assertEquals(List.of(true), forced.populated);
		assertEquals(1, depts(forced.getJdxSetup()));
		forced.close();
	}

	@Test
	public void initializerKeepsADatabaseOfVersionZero() throws Exception {
		TestLicence.licensed();
		new File(DIR).mkdirs();
		new File(DIR + "dept.db").delete();
		// A database made at version 0 is not treated as new when opened again at version 0.
		initialize(0, false).close();
		Initializer kept = initialize(0, false);
		assertEquals(List.of(false), kept.populated);
		assertEquals(1, depts(kept.getJdxSetup()));
		kept.close();
	}

	@Test
	public void dcdReportsABadLicenceFile() throws Exception {
		TestLicence.licensed();
		new File(DIR).mkdirs();
		String lic = DIR + "bad.lic", log = DIR + "dcd.log";
		Files.write(Paths.get(lic), "not-a-key\n".getBytes("UTF-8"));
		new File(log).delete();
		JXUtilities.setLogFile(log);
		// A licence manager reads its file once per JVM; the test one has already been set up
		DCD.initialized = false;
		try {
			// The key text "not-a-key" in the file has to appear in the logged report.
			DCD.main(new String[] { lic });
		} finally {
			// Restoring the flag in finally keeps the test licence for the tests that follow, even
			// if main throws.
			DCD.initialized = true;
			JXUtilities.resetLogFile();
		}
		String text = new String(Files.readAllBytes(Paths.get(log)), "UTF-8");
		assertTrue(text, text.contains("Invalid License Key (not-a-key)"));
	}
}
