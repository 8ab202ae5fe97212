package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jdxtools.JDXSchema;
import com.zaltavo.jdxtools.JDXSchemaMapper;
import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXUtilities;
import com.zaltavo.testmodel.orm.Customer;
import com.zaltavo.testmodel.orm.Tag;
import com.zaltavo.testmodel.schema.Owner;
import com.zaltavo.testmodel.schema.Pet;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The schema tools: JDXSchema and JDXDeploy options, reverse engineering, the mapping kept in jdxMetadata, script rules. */
public class SchemaToolsTest {
	static final String DIR = "target/schema-tools/";
	static final String META = "JDX_METADATA_FILE " + DIR + "jdxMetadata.jdx\n";

	/** The metadata mapping that ships in config/, copied into DIR, where the tools write its scripts. */
	@Before
	public void licensed() throws Exception {
		TestLicence.licensed();
		new File(DIR).mkdirs();
		Files.copy(Paths.get("config/jdxMetadata.jdx"), Paths.get(DIR, "jdxMetadata.jdx"), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies a test mapping into DIR, where the tools write its scripts; pairs of from/to texts are replaced. */
	static String copy(String name, String... replace) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("src/test/resources/mappings", name)), "UTF-8");
		for (int i = 0; i < replace.length; i += 2)
			text = text.replace(replace[i], replace[i + 1]);
		Files.write(Paths.get(DIR, name), text.getBytes("UTF-8"));
		return DIR + name;
	}

	/** orm.jdx with its database in DIR and the metadata mapping named. */
	static String ormMapping(String db) throws Exception {
		new File(DIR + db).delete();
		return copy("orm.jdx", "JDX_DATABASE JDX:jdbc:sqlite:target/orm.db", META + "JDX_DATABASE JDX:jdbc:sqlite:" + DIR + db);
	}

	static void schema(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("-DONT_EXIT", "-IGNORE_WARNINGS"));
		all.addAll(Arrays.asList(args));
		JDXSchema.main(all.toArray(new String[0]));
	}

	static void deploy(String option, String mapping) throws Exception {
		JDXDeploy.main(new String[] { "-DONT_EXIT", "-IGNORE_WARNINGS", option, mapping });
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}

	/** A session without JDX_ORMFile, which reads its mapping from jdxMetadata. */
	static JXResource storedMappingSession(String db) throws Exception {
		return new JXResource("JDX:jdbc:sqlite:" + DIR + db + ";JDX_DBTYPE=SQLITE;JDBC_DRIVER=org.sqlite.JDBC;");
	}

	static int storedMappings(String db) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DIR + db); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM jdxMetadata");
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void createMakesTheTablesOfAMappingThatASessionThenUses() throws Exception {
		String mapping = ormMapping("create.db");
		schema("-create", mapping);
		JDXSetup setup = FirstSessionTest.open(new File(DIR + "create.db"), mapping);
		JXResource r = setup.checkoutJXResource();
		try {
			JDXS jdx = r.getJDXHandle();
			Tag blue = OrmFixture.tag(1, "blue");
			jdx.insert(blue, JDXS.FLAG_SHALLOW, null);
			jdx.insert(OrmFixture.product(7, "pen", blue), JDXS.FLAG_DEEP, null);
			jdx.insert(OrmFixture.customer(1, "Ann", "Oslo", OrmFixture.purchase(10, OrmFixture.product(7, "pen"))),
					JDXS.FLAG_DEEP | JDXS.IFLAG_INIT_WITH_RDBMS_GENERATED_PKEY_VALUE, null);
			Customer ann = (Customer) jdx.query(Customer.class.getName(), null, JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
			assertEquals("Oslo", ann.addr.city);
			assertEquals(1, ann.purchases[0].purchaseId);
			assertEquals("blue", ann.purchases[0].product.tags[0].label);
		} finally {
			setup.checkinJXResource(r);
			setup.close();
		}
	}

	@Test
	public void metaOptionsKeepTheMappingInTheDatabaseForASessionWithoutMappingFile() throws Exception {
		String mapping = ormMapping("meta.db");
		schema("-metaCreate", mapping);
		schema("-init", mapping);
		JXResource stored = storedMappingSession("meta.db");
		assertEquals(100, stored.getJDXHandle().getNextSequence("CustSeq", 1));
		stored.getJDXHandle().insert(OrmFixture.tag(1, "blue"), JDXS.FLAG_SHALLOW, null);
		assertEquals(1, stored.getJDXHandle().query(Tag.class.getName(), null, JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
		stored.close();

		// metaForceCreate asks before it drops the metadata tables, as JDXSchema asks on standard input
		new JDXSchemaMapper(mapping, 2, false, 5, new BufferedReader(new StringReader("Y\n"))).execute();
		assertEquals(0, storedMappings("meta.db"));
		schema("-metaInit", mapping);
		storedMappingSession("meta.db").close();
	}

	@Test
	public void deployRunsTheScriptsThatJDXSchemaWrote() throws Exception {
		String mapping = ormMapping("deploy.db");
		schema("-metaCreate", mapping);
		schema(mapping);
		assertTrue(read(mapping + ".create").contains("CREATE TABLE Tag (tagId INT NOT NULL, label TEXT NOT NULL, PRIMARY KEY (tagId))"));
		new File(DIR + "deploy.db").delete();

		deploy("-metaCreate", mapping);
		deploy("-metaInit", mapping);
		deploy("-create", mapping);
		JXResource stored = storedMappingSession("deploy.db");
		assertEquals(0, stored.getJDXHandle().query(Tag.class.getName(), null, JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
		stored.close();
		deploy("-metaForceCreate", mapping);
		assertEquals(0, storedMappings("deploy.db"));
	}

	@Test
	public void badOptionsPrintTheUsage() throws Exception {
		String log = DIR + "usage.log";
		new File(log).delete();
		JXUtilities.setLogFile(log);
		try {
			for (String tool : new String[] { "JDXSchema", "JDXDeploy" }) {
				try {
					if (tool.equals("JDXSchema"))
						JDXSchema.main(new String[] { "-DONT_EXIT", "-bogus", "x.jdx" });
					else
						JDXDeploy.main(new String[] { "-DONT_EXIT", "-bogus", "x.jdx" });
					fail(tool + " took -bogus");
				} catch (Exception expected) {
					assertTrue(expected.getMessage().contains("Unknown " + tool + " option"));
				}
			}
		} finally {
			JXUtilities.resetLogFile();
		}
		String text = read(log);
		assertTrue(text.contains("Usage: java -DJX_HOME=<JX-HOME-DIR> [-Djdbc.drivers"));
		assertTrue(text.contains("com.zaltavo.jdx.JDXDeploy [-metaCreate"));
	}

	/** Owner and Pet made with SQL: a pet's owner (cascading key) and its vet (key set to null on delete), named apart from the keys they reference. */
	static String reverseEngineered() throws Exception {
		new File(DIR + "pets.db").delete();
		new File(DIR + "schema-pets.jdx.revjdx").delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DIR + "pets.db"); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE Owner (ownerId INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL)");
			s.executeUpdate("CREATE TABLE Pet (petId INTEGER PRIMARY KEY, ownerRef INTEGER NOT NULL REFERENCES Owner(ownerId) ON DELETE CASCADE,"
					+ " vetRef INTEGER REFERENCES Owner(ownerId) ON DELETE SET NULL, name VARCHAR(40) NOT NULL)");
		}
		String mapping = copy("schema-pets.jdx");
		JDXSchema.main(new String[] { "-DONT_EXIT", "-reverseEng", mapping });
		return mapping + ".revjdx";
	}

	static Pet pet(int id, int ownerRef, Integer vetRef, String name) {
		Pet p = new Pet();
		p.petId = id;
		p.ownerRef = ownerRef;
		p.vetRef = vetRef;
		p.name = name;
		return p;
	}

	@Test
	public void reverseEngineeredMappingIsAcceptedByANewSession() throws Exception {
		String revjdx = reverseEngineered();
		JDXSetup setup = FirstSessionTest.open(new File(DIR + "pets.db"), revjdx);
		JXResource r = setup.checkoutJXResource();
		try {
			JDXS jdx = r.getJDXHandle();
			Owner vet = new Owner();
			vet.ownerId = 1;
			vet.name = "Vet";
			Owner ann = new Owner();
			ann.ownerId = 2;
			ann.name = "Ann";
			ann.listPet = new ArrayList<Pet>(Arrays.asList(pet(10, 2, 1, "Rex"), pet(11, 2, null, "Tom")));
			jdx.insert(vet, JDXS.FLAG_SHALLOW, null);
			jdx.insert(ann, JDXS.FLAG_DEEP, null);
			Owner back = (Owner) jdx.query(Owner.class.getName(), "ownerId=2", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
			assertEquals(2, back.listPet.size());
			Pet rex = (Pet) jdx.query(Pet.class.getName(), "name='Rex'", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
			assertEquals("Vet", rex.owner.name);
		} finally {
			setup.checkinJXResource(r);
			setup.close();
		}
	}

	@Test
	public void reverseEngineeringAsksBeforeItOverwritesTheMapping() throws Exception {
		String revjdx = reverseEngineered();
		Files.write(Paths.get(revjdx), "kept".getBytes("UTF-8"));
		new JDXSchemaMapper(DIR + "schema-pets.jdx", 8, false, 5, new BufferedReader(new StringReader("n\n"))).execute();
		assertEquals("kept", read(revjdx));
		new JDXSchemaMapper(DIR + "schema-pets.jdx", 8, false, 5, new BufferedReader(new StringReader("y\n"))).execute();
		assertTrue(read(revjdx).contains("CLASS com.zaltavo.testmodel.schema.Pet TABLE Pet"));
	}

	@Test
	public void scriptsFollowTheTypeKeyAndNullRulesOfEachDatabase() throws Exception {
		String mapping = copy("schema-rules.jdx");
		schema(mapping);
		assertFalse(new File(DIR + "rules.db").exists());
		assertEquals("CREATE TABLE Gauge (gaugeId INT NOT NULL, site TEXT NOT NULL, active INTEGER NOT NULL, level REAL NOT NULL,"
				+ " price REAL NOT NULL, seen INTEGER NOT NULL, label VARCHAR(20), data BLOB NOT NULL, kind VARCHAR(80) NOT NULL,"
				+ " extra INTEGER, PRIMARY KEY (gaugeId, site))\n"
				+ "CREATE TABLE Reading (readingId INTEGER PRIMARY KEY AUTOINCREMENT, value REAL NOT NULL)\n", read(mapping + ".create"));
		assertEquals("DROP TABLE Reading\nDROP TABLE Gauge\n", read(mapping + ".drop"));

		mapping = copy("schema-rules.jdx", "JDX_DBTYPE=SQLITE", "JDX_DBTYPE=POSTGRES");
		schema(mapping);
		assertEquals("CREATE TABLE Gauge (gaugeId NUMERIC(28,0) NOT NULL, site VARCHAR(255) NOT NULL, active BOOLEAN NOT NULL,"
				+ " level DOUBLE PRECISION NOT NULL, price NUMERIC(28,10) NOT NULL, seen DATE NOT NULL, label VARCHAR(20),"
				+ " data bytea NOT NULL, kind VARCHAR(80) NOT NULL, extra SMALLINT, PRIMARY KEY (gaugeId, site))\n"
				+ "CREATE TABLE Reading (readingId SERIAL NOT NULL, value REAL NOT NULL, PRIMARY KEY (readingId))\n", read(mapping + ".create"));
	}
}
