package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;

import com.zaltavo.jx.JXResource;
import com.zaltavo.testmodel.Dept;
import com.zaltavo.testmodel.Emp;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class FirstSessionTest {

	static JDXSetup open(File db, String mapping) throws Exception {
		JDXSetup setup = new JDXSetup();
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
		db.delete();
		JDXSetup sqlOnly = open(db, "src/test/resources/mappings/empty.jdx");
		JXResource resource = sqlOnly.checkoutJXResource();
		try {
			for (String sql : statements)
				resource.getJDXHandle().SQLStatement(sql, 0);
		} finally {
			sqlOnly.checkinJXResource(resource);
			sqlOnly.close();
		}
	}

	@Test
	public void insertsDeepAndQueriesBackWithRelatedObjects() throws Exception {
		TestLicence.licensed();
		File db = new File("target/first-session.db");
		makeTables(db, "CREATE TABLE Dept (deptId INTEGER PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE Emp (empId INTEGER PRIMARY KEY, deptId INTEGER, name VARCHAR(40))");

		JDXSetup setup = open(db, "src/test/resources/mappings/dept.jdx");
		JXResource resource = setup.checkoutJXResource();
		try {
			JDXS jdx = resource.getJDXHandle();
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
