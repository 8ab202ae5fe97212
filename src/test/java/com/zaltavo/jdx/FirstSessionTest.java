/*
 * Opens JDX sessions on a database file and a mapping, and checks a first real use of a session.
 * makeTables creates the tables through a session on a mapping with no classes, so they exist
 * before a mapped session opens. main is started in its own JVM to check that the program exits by
 * itself, with status 0 when its session closes and status 1 when the session fails to open. The
 * last test inserts Depts deeply with their Emps and queries them back.
 */
package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXServerTest;
import com.zaltavo.testmodel.Dept;
import com.zaltavo.testmodel.Emp;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FirstSessionTest {

	static final String DEPT = "src/test/resources/mappings/dept.jdx";

	static JDXSetup open(File db, String mapping) throws Exception {
		JDXSetup setup = new JDXSetup();
		// The file path itself serves as the database URL, and init is called only after the URL
		// and the mapping are set.
		setup.setDbURL(db.getPath());
		setup.setORMFile(mapping);
		setup.init();
		return setup;
	}

	/**
	 * Makes a new database file and runs the statements through a session on a mapping without
	 * classes; a session that maps the tables opens after, since it reads their columns when it opens.
	 */
	static void makeTables(File db, String... statements) throws Exception {
		// The delete result is ignored, so a missing file is fine; each run starts from a new
		// file.
		db.delete();
		JDXSetup sqlOnly = open(db, "src/test/resources/mappings/empty.jdx");
		JXResource resource = sqlOnly.checkoutJXResource();
		try {
			for (String sql : statements)
				resource.getJDXHandle().SQLStatement(sql, 0);
		} finally {
			// Check-in and close run in finally, so a failing statement still releases the
			// session.
			sqlOnly.checkinJXResource(resource);
			sqlOnly.close();
		}
	}

	/** As a program, behind the licence check: prints the depts of the database args[0] through the mapping args[1]. */
	public static void main(String[] args) throws Exception {
		TestLicence.licensed();
		JDXSetup setup = open(new File(args[0]), args[1]);
		JXResource resource = setup.checkoutJXResource();
		System.out.println(resource.getJDXHandle().query(Dept.class.getName(), null, JDXS.ALL, JDXS.FLAG_DEEP, null).size() + " depts");
		setup.checkinJXResource(resource);
		setup.close();
	}

	@Test
	public void programEndsByItselfAfterItsSessionClosesOrFailsToOpen() throws Exception {
		TestLicence.licensed();
		File db = new File("target/first-session-program.db");
		makeTables(db, "CREATE TABLE Dept (deptId INTEGER PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE Emp (empId INTEGER PRIMARY KEY, deptId INTEGER, name VARCHAR(40))");
		assertEquals(0, runProgram(db, "still running 30 s after its session closed"));
		// With no statements the new file has no Dept or Emp table, so the session on dept.jdx
		// fails to open. main then throws, and the JVM exits with status 1.
		makeTables(db);
		assertEquals(1, runProgram(db, "still running 30 s after its session failed to open"));
	}

	/** Runs main above in its own JVM on the database and dept.jdx; its exit status. */
	static int runProgram(File db, String stillRunning) throws Exception {
		Process program = JXServerTest.java("first-session-program.log", FirstSessionTest.class.getName(), db.getPath(), DEPT);
		boolean ended = program.waitFor(30, TimeUnit.SECONDS);
		// The process is always killed, so a hung program cannot outlive the test. If it had not
		// ended, the assertion below fails before exitValue is read.
		program.destroyForcibly();
		assertTrue(stillRunning, ended);
		return program.exitValue();
	}

	@Test
	public void insertsDeepAndQueriesBackWithRelatedObjects() throws Exception {
		TestLicence.licensed();
		File db = new File("target/first-session.db");
		makeTables(db, "CREATE TABLE Dept (deptId INTEGER PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE Emp (empId INTEGER PRIMARY KEY, deptId INTEGER, name VARCHAR(40))");

		JDXSetup setup = open(db, DEPT);
		JXResource resource = setup.checkoutJXResource();
		try {
			JDXS jdx = resource.getJDXHandle();
			// FLAG_DEEP stores the Emps together with their Dept, so three Emp rows exist
			// afterwards, which is the count checked at the end.
			jdx.insert(new Dept(1, "Sales", new Emp(10, 1, "Ann"), new Emp(11, 1, "Bob")), JDXS.FLAG_DEEP, null);
			jdx.insert(new Dept(2, "Support", new Emp(20, 2, "Cy")), JDXS.FLAG_DEEP, null);

			List depts = jdx.query(Dept.class.getName(), "name='Sales'", JDXS.ALL, JDXS.FLAG_DEEP, null);
			assertEquals(1, depts.size());
			Dept sales = (Dept) depts.get(0);
			assertEquals(1, sales.deptId);
			assertEquals(2, sales.emps.length);
			assertEquals("Ann", sales.emps[0].name);
			assertEquals(3, jdx.query(Emp.class.getName(), null, JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
		} finally {
			setup.checkinJXResource(resource);
			setup.close();
		}
	}
}
