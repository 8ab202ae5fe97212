package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaltavo.jx.JXResource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stored procedures (JDXS.storedProc) on a PostgreSQL server. The JDBC URL, user and password come
 * from JDX_PG_URL, JDX_PG_USER and JDX_PG_PASSWORD (system property or environment), on loopback
 * by default; .ci/run starts such a server. CALL (escapeSyntaxCallMode=call) runs procedures.
 */
public class StoredProcPostgresTest {
	static final String URL = setting("JDX_PG_URL", "jdbc:postgresql://localhost:5432/jdxsp?escapeSyntaxCallMode=call");
	static final String USER = setting("JDX_PG_USER", "jdxsp");
	static final String PASSWORD = setting("JDX_PG_PASSWORD", "jdxsp");

	static JDXSetup setup;
	static JXResource resource;
	static JDXS jdx;

	static String setting(String name, String otherwise) {
		String value = System.getProperty(name, System.getenv(name));
		return value != null ? value : otherwise;
	}

	@BeforeClass
	public static void open() throws Exception {
		TestLicence.licensed();
		// The session reads the procedures' parameters when it opens, so they are made first.
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
			s.execute("CREATE OR REPLACE PROCEDURE sp_scale(x INTEGER, INOUT y INTEGER, OUT z INTEGER)"
					+ " LANGUAGE plpgsql AS $$ BEGIN y := y + x; z := x * 10; END $$");
			s.execute("DROP TABLE IF EXISTS sp_item");
			s.execute("CREATE TABLE sp_item (id INTEGER PRIMARY KEY, name VARCHAR(20))");
			s.execute("INSERT INTO sp_item VALUES (1, 'old'), (2, 'old')");
			s.execute("CREATE OR REPLACE PROCEDURE sp_rename(which INTEGER, new_name VARCHAR)"
					+ " LANGUAGE sql AS $$ UPDATE sp_item SET name = new_name WHERE id = which $$");
			s.execute("CREATE OR REPLACE PROCEDURE sp_sum(OUT total INTEGER, a INTEGER, b INTEGER)"
					+ " LANGUAGE plpgsql AS $$ BEGIN total := a + b; END $$");
		}
		setup = new JDXSetup();
		setup.setJDBCPrefix("");
		setup.setDbURL(URL);
		setup.setJDBCDriver("org.postgresql.Driver");
		setup.setDbType(JDXUtil.JDX_DB_POSTGRES_STR);
		setup.setUserName(USER);
		setup.setPassword(PASSWORD);
		setup.setORMFile("src/test/resources/mappings/storedproc-pg.jdx");
		setup.init();
		resource = setup.checkoutJXResource();
		jdx = resource.getJDXHandle();
	}

	@AfterClass
	public static void close() {
		if (setup != null) {
			setup.checkinJXResource(resource);
			setup.close();
		}
	}

	@Test
	public void returnsInoutAndOutValues() throws Exception {
		List result = jdx.storedProc("sp_scale", Arrays.asList(3, 4), JDXS.ALL, 0, null);
		assertEquals(Arrays.asList(Arrays.asList(JDXS.SP_OUT_VALUES, "y", 7, "z", 30)), result);
	}

	@Test
	public void procedureWithOnlyInParametersRunsAndReportsNoUpdateCount() throws Exception {
		// PostgreSQL's CALL gives no update count, so there is no SP_UPDATE_COUNT entry.
		assertEquals(Arrays.asList(), jdx.storedProc("sp_rename", Arrays.asList(2, "new"), JDXS.ALL, 0, null));
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT string_agg(name, ',' ORDER BY id) FROM sp_item")) {
			rs.next();
			assertEquals("old,new", rs.getString(1));
		}
	}

	@Test
	public void explicitOutColumnOfTheMappingIsReturned() throws Exception {
		// The mapping names the OUT parameter (SP_COLUMN_OUT answer) in place of the one the driver reports.
		List result = jdx.storedProc("sp_sum", Arrays.asList(3, 4), JDXS.ALL, 0, null);
		assertEquals(Arrays.asList(Arrays.asList(JDXS.SP_OUT_VALUES, "answer", 7)), result);
	}

	@Test
	public void unknownProcedureIsAJDXException() throws Exception {
		try {
			jdx.storedProc("sp_missing", null, JDXS.ALL, 0, null);
			fail("no exception");
		} catch (JDXException e) {
			assertEquals("No stored procedure sp_missing defined for OR-Mapping ", e.getMessage());
		}
	}
}
