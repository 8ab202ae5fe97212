/*
 * Runs each ORM job of the JDXS handle against the fixture's SQLite database: deep and shallow
 * inserts and queries, query options, streaming, named queries, object ids, aggregates, updates
 * and deletes, transactions, raw SQL, sequences, session values, XML and attribute-map classes.
 * Most tests start from insertSample and check the results either through the object graph or
 * through count, which runs a COUNT aggregate on the class's key attribute. ann reads Ann's
 * customer with the flags and options given.
 */
package com.zaltavo.jdx;

import static org.junit.Assert.*;

import com.zaltavo.jx.JDX_ORMappingPool;
import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXResourcePool;
import com.zaltavo.jx.JXSession;
import com.zaltavo.jx.JXTransException;
import com.zaltavo.testmodel.orm.*;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** The ORM runtime's jobs on SQLite through the JDXS handle of a session (mappings/orm.jdx). */
public class OrmJobsTest extends OrmFixture {
	/**
	 * Builds one query option as the pair [opcode, [args]]. The options argument of query takes a
	 * list of these pairs.
	 */
	static List option(Integer opcode, Object... args) {
		return Arrays.asList(opcode, Arrays.asList(args));
	}

	Customer ann(long flags, List options) throws Exception {
		return (Customer) jdx.query(CUSTOMER, "name='Ann'", JDXS.ALL, flags, options).get(0);
	}

	long count(String className, String predicate) throws Exception {
		String key = className.equals(CUSTOMER) ? "custId" : "purchaseId";
		// The cast expects a COUNT to come back as an Integer.
		return (Integer) jdx.getAggregate(className, key, JDXS.AGGR_COUNT, predicate, 0, null);
	}

	@Test
	public void insertDeepAndQueryDeep() throws Exception {
		insertSample();
		List l = jdx.query(CUSTOMER, "name='Ann'", JDXS.ALL, JDXS.FLAG_DEEP, null);
		assertEquals(1, l.size());
		Customer ann = (Customer) l.get(0);
		assertEquals("Oslo", ann.addr.city);
		assertEquals(2, ann.purchases.length);
		assertEquals(30.0, ann.purchases[1].amount, 0);
		assertEquals("ink", ann.purchases[1].product.name);
		assertEquals(2, ann.purchases[0].product.tags.length);
		// The version attribute starts at 1 on insert; each update raises it (see
		// updateAndDelete).
		assertEquals(1, ann.version);
		// the implicit attribute custId was written from the customer's key
		assertEquals(2, count(PURCHASE, "custId=1"));
	}

	@Test
	public void sessionFromTheMappingPool() throws Exception {
		Hashtable props = new Hashtable();
		// The URL names the same file the fixture opened, so the row written through the pool can
		// be counted through the fixture's jdx.
		props.put(JDX_ORMappingPool.ServiceURLKey, "JDX:jdbc:sqlite:target/orm-jobs.db;JDX_DBTYPE=SQLITE;"
				+ "JDBC_DRIVER=org.sqlite.JDBC;user=sa;password=sa;JDX_ORMFile=" + MAPPING + ";");
		props.put(JDX_ORMappingPool.JDBCDriverKey, "org.sqlite.JDBC");
		new JDX_ORMappingPool().startup("orm", props);
		JXResourcePool pool = JDX_ORMappingPool.getJXResourcePool("orm");
		JXResource r = pool.getResource();
		r.getJDXHandle().insert(customer(1, "Ann", "Oslo"), JDXS.FLAG_DEEP, null);
		pool.releaseResource(r);
		// Shutdown removes the pool registered under "orm", so looking it up afterwards gives
		// null.
		JDX_ORMappingPool.shutdown("orm");
		assertNull(JDX_ORMappingPool.getJXResourcePool("orm"));
		assertEquals(1, count(CUSTOMER, null));
	}

	@Test
	public void insertShallowWritesOnlyTheObject() throws Exception {
		Product pen = product(7, "pen");
		// With a shallow insert only the customer row is written; the purchase it refers to is
		// not.
		jdx.insert(customer(1, "Ann", "Oslo", purchase(10, pen)), JDXS.FLAG_SHALLOW, null);
		assertEquals(1, count(CUSTOMER, null));
		assertEquals(0, count(PURCHASE, null));
	}

	@Test
	public void insertWithSequenceAndDatabaseGeneratedKeys() throws Exception {
		int id = (int) jdx.getNextSequence("CustSeq", 1);
		assertEquals(100, id);
		jdx.insert(customer(id, "Ann", "Oslo"), JDXS.FLAG_SHALLOW, null);
		Purchase generated = purchase(10, product(7, "pen"));
		// With the INIT flag the key that the database makes is written back into the object. It
		// is 1, the first AUTOINCREMENT value of the empty Purchase table.
		jdx.insert(generated, JDXS.FLAG_SHALLOW | JDXS.IFLAG_INIT_WITH_RDBMS_GENERATED_PKEY_VALUE, null);
		assertEquals(1, generated.purchaseId);
		Purchase given = purchase(20, product(7, "pen"));
		given.purchaseId = 50;
		// With the OVERRIDE flag, the key given in the object, 50, goes into the row instead of a
		// key made by the database.
		jdx.insert(given, JDXS.FLAG_SHALLOW | JDXS.IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE, null);
		assertEquals(1, count(PURCHASE, "purchaseId=50 AND amount=20"));
		assertEquals(100, ann(JDXS.FLAG_SHALLOW, null).custId);
	}

	@Test
	public void queryShallowFollowIgnoreAndProjection() throws Exception {
		insertSample();
		assertNull(ann(JDXS.FLAG_SHALLOW, null).purchases);
		// FOLLOW names a class and an attribute, and only that reference is read. The purchases
		// arrive, but their product stays null.
		Customer followed = ann(JDXS.FLAG_SHALLOW, Arrays.asList(option(JDXS.FOLLOW, CUSTOMER, "purchases")));
		assertEquals(2, followed.purchases.length);
		assertNull(followed.purchases[0].product);
		// IGNORE removes Purchase.product from an otherwise deep read.
		Customer ignored = ann(JDXS.FLAG_DEEP, Arrays.asList(option(JDXS.IGNORE, PURCHASE, "product")));
		assertEquals(2, ignored.purchases.length);
		assertNull(ignored.purchases[0].product);
		HashMap projection = new HashMap();
		projection.put(CUSTOMER, Arrays.asList("custId", "name"));
		// The map gives the attributes to read for each class. The addr object is still built, but
		// its city is left null.
		Customer projected = ann(JDXS.FLAG_SHALLOW, Arrays.asList(option(JDXS.PROJECTED_ATTRIBUTES_HASHTABLE, projection)));
		assertEquals("Ann", projected.name);
		assertNull(projected.addr.city);
		// A predicate may use the column name addr_city directly. Ann matches on the city and Bob
		// on the key, which gives 2.
		assertEquals(2, jdx.query(CUSTOMER, "addr_city='Oslo' OR custId>1", JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
		assertEquals(1, jdx.query(CUSTOMER, null, 1, JDXS.FLAG_SHALLOW, null).size());
	}

	@Test
	public void streamingQueryFetchAndClose() throws Exception {
		insertSample();
		JXSession session = resource.getJXSessionHandle();
		// The stream runs inside a transaction. The first call returns 1 of the 3 purchases,
		// queryFetch(5) returns the 2 that are left (fewer than it asked for), and queryClose ends
		// the stream before the commit.
		session.tx_begin();
		List first = jdx.query(PURCHASE, null, 1, JDXS.FLAG_SHALLOW | JDXS.QFLAG_STREAM, null);
		assertEquals(1, first.size());
		List rest = jdx.queryFetch(5, JDXS.FLAG_SHALLOW | JDXS.QFLAG_STREAM, null);
		assertEquals(2, rest.size());
		jdx.queryClose();
		session.tx_commit();
	}

	@Test
	public void namedQueries() throws Exception {
		insertSample();
		// Each ? is bound, in order, to one value from the list passed to executeNamedQuery.
		jdx.defineNamedQuery("byName", CUSTOMER, "name=?");
		List l = jdx.executeNamedQuery("byName", CUSTOMER, Arrays.asList("Bob"), JDXS.ALL, JDXS.FLAG_DEEP, null);
		assertEquals(1, l.size());
		assertEquals(1, ((Customer) l.get(0)).purchases.length);
		// inCity is not defined in this test; the session already knows it.
		l = jdx.executeNamedQuery("inCity", CUSTOMER, Arrays.asList("Oslo"), JDXS.ALL, JDXS.FLAG_SHALLOW, null);
		assertEquals("Ann", ((Customer) l.get(0)).name);
		// the row limit of one run does not stay with the named query's statement
		jdx.defineNamedQuery("from", CUSTOMER, "custId>=?");
		// A limit of 1 gives one row, and the next run with ALL still gets both customers whose
		// custId is 1 or more.
		assertEquals(1, jdx.executeNamedQuery("from", CUSTOMER, Arrays.asList(1), 1, JDXS.FLAG_SHALLOW, null).size());
		assertEquals(2, jdx.executeNamedQuery("from", CUSTOMER, Arrays.asList(1), JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
	}

	@Test
	public void objectIdsRefreshAndAccess() throws Exception {
		insertSample();
		Customer ann = ann(JDXS.FLAG_SHALLOW, null);
		Object oid = jdx.getObjectId(ann);
		// The id is the class name followed by ";" and the key attribute with its value.
		assertEquals(CUSTOMER + ";custId=1", oid.toString());
		Customer byId = (Customer) jdx.getObjectById(oid, true, JDXS.FLAG_DEEP, null);
		assertEquals("Ann", byId.name);
		assertEquals(2, byId.purchases.length);
		// The raw update changes the row but leaves ann untouched. refresh then reads the new name
		// into the object.
		jdx.SQLStatement("UPDATE Customer SET name='Anna' WHERE custId=1", 0);
		assertEquals("Anna", ((Customer) jdx.refresh(ann, JDXS.FLAG_SHALLOW, null)).name);
		// access reads one named reference of an object that is already loaded. Here it reads
		// Ann's 2 purchases.
		List purchases = jdx.access(ann, "purchases", JDXS.ALL, JDXS.FLAG_SHALLOW, null);
		assertEquals(2, purchases.size());
	}

	@Test
	public void aggregates() throws Exception {
		insertSample();
		// Amounts are 10, 30 and 20: 2 of them are on product 7, the minimum is 10, the maximum is
		// 30, the average is 60 / 3 = 20, and Ann's sum is 40.
		assertEquals(3, count(PURCHASE, null));
		assertEquals(2, count(PURCHASE, "productId=7"));
		assertEquals(10.0, ((Number) jdx.getAggregate(PURCHASE, "amount", JDXS.AGGR_MIN, null, 0, null)).doubleValue(), 0);
		assertEquals(30.0, ((Number) jdx.getAggregate(PURCHASE, "amount", JDXS.AGGR_MAX, null, 0, null)).doubleValue(), 0);
		assertEquals(20.0, ((Number) jdx.getAggregate(PURCHASE, "amount", JDXS.AGGR_AVG, null, 0, null)).doubleValue(), 0);
		assertEquals(40.0, ((Number) jdx.getAggregate(PURCHASE, "amount", JDXS.AGGR_SUM, "custId=1", 0, null)).doubleValue(), 0);
	}

	@Test
	public void updateAndDelete() throws Exception {
		insertSample();
		Customer ann = ann(JDXS.FLAG_DEEP, null);
		ann.name = "Anna";
		ann.addr.city = "Bergen";
		ann.purchases[0].amount = 15;
		// The deep update writes the name, the inline address column and the changed purchase, and
		// it raises version from 1 to 2.
		jdx.update(ann, JDXS.FLAG_DEEP, null);
		Customer updated = (Customer) jdx.query(CUSTOMER, "custId=1", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
		assertEquals("Anna", updated.name);
		assertEquals("Bergen", updated.addr.city);
		assertEquals(15.0, updated.purchases[0].amount, 0);
		assertEquals(2, updated.version);
		// Both pen purchases, Ann's 15 and Bob's 20, become 5, so 2 rows are reported.
		assertEquals(2, jdx.update2(PURCHASE, "productId=7", Arrays.asList("amount", 5.0), 0));
		assertEquals(2, count(PURCHASE, "amount=5"));
		try {
			// A positioned update with no open cursor throws. The count after it shows that no row
			// changed.
			jdx.update2(PURCHASE, null, Arrays.asList("amount", 1.0), JDXS.UFLAG_POSITIONED);
			fail("a positioned update without a cursor");
		} catch (JDXException expected) {
		}
		assertEquals(2, count(PURCHASE, "amount=5"));
		// The deep delete removes Ann and both of her purchases, which leaves Bob's single
		// purchase.
		jdx.delete(updated, JDXS.FLAG_DEEP, null);
		assertEquals(0, count(CUSTOMER, "custId=1"));
		assertEquals(1, count(PURCHASE, null));
		assertEquals(1, jdx.delete2(CUSTOMER, "name='Bob'", JDXS.FLAG_DEEP));
		assertEquals(0, count(CUSTOMER, null));
		assertEquals(0, count(PURCHASE, null));
		// the join collection: an update rewrites the join rows, a delete removes them and keeps the tags
		String product = Product.class.getName();
		Product pen = (Product) jdx.query(product, "productId=7", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
		// Only the second tag, cheap, is kept on the pen.
		pen.tags = new Tag[] { pen.tags[1] };
		jdx.update(pen, JDXS.FLAG_DEEP, null);
		pen = (Product) jdx.query(product, "productId=7", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
		assertEquals("cheap", pen.tags[0].label);
		assertEquals(1, pen.tags.length);
		assertEquals(1, jdx.delete2(product, "productId=7", JDXS.FLAG_DEEP));
		// With the split flag, element 0 is the header row, so subList(1, 2) is the single row of
		// values. It shows the join rows gone and both tags still there.
		assertEquals(Arrays.asList(Arrays.asList(0, 2)),
				jdx.SQLQuery("SELECT (SELECT COUNT(*) FROM ProductTag), (SELECT COUNT(*) FROM Tag)", JDXS.ALL, JDXS.SQFLAG_SPLIT_COLUMNS_FROM_VALUES).subList(1, 2));
	}

	@Test
	public void deepUpdateRewritesTheJoinRowsOfReferencedObjects() throws Exception {
		Tag blue = tag(1, "blue"), cheap = tag(2, "cheap"), red = tag(3, "red");
		jdx.insert(new Tag[] { blue, cheap, red }, JDXS.FLAG_SHALLOW, null);
		Team team = new Team();
		team.teamId = 1;
		team.members = new Member[] { new Member(), new Member() };
		for (int i = 0; i < 2; i++) {
			team.members[i].memberId = 10 + i;
			team.members[i].teamId = 1;
		}
		team.members[0].tags = new Tag[] { blue, cheap };
		team.members[1].tags = new Tag[] { red };
		jdx.insert(team, JDXS.FLAG_DEEP, null);
		// Member 10's tags go from {1,2} to {2,3} while member 11 keeps {3}. The expected rows are
		// therefore (10,2), (10,3) and (11,3).
		team.members[0].tags = new Tag[] { cheap, red };
		jdx.update(team, JDXS.FLAG_DEEP, null);
		assertEquals(Arrays.asList(Arrays.asList(10, 2), Arrays.asList(10, 3), Arrays.asList(11, 3)),
				jdx.SQLQuery("SELECT memberId, tagId FROM MemberTag ORDER BY memberId, tagId", JDXS.ALL, JDXS.SQFLAG_SPLIT_COLUMNS_FROM_VALUES).subList(1, 4));
	}

	@Test
	public void transactionsThroughTheSession() throws Exception {
		JXSession session = resource.getJXSessionHandle();
		session.tx_begin();
		jdx.insert(customer(1, "Ann", "Oslo"), JDXS.FLAG_DEEP, null);
		// The rollback drops Ann's row, and the committed Bob is the only customer afterwards.
		session.tx_rollback();
		assertEquals(0, count(CUSTOMER, null));
		session.tx_begin();
		jdx.insert(customer(2, "Bob", "Rome"), JDXS.FLAG_DEEP, null);
		session.tx_commit();
		assertEquals(1, count(CUSTOMER, null));
		jdx.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, jdx.getTransactionIsolation());
		// Once an external transaction manager is set, tx_begin on the session throws
		// JXTransException.
		jdx.setValue(JDXS.OBJECT_EXTERNAL_TX_MANAGER, Boolean.TRUE);
		assertEquals(Boolean.TRUE, jdx.getValue(JDXS.OBJECT_EXTERNAL_TX_MANAGER));
		try {
			session.tx_begin();
			fail("a transaction begun under an external transaction manager");
		} catch (JXTransException expected) {
		}
	}

	@Test
	public void sqlStatementAndQuery() throws Exception {
		insertSample();
		assertEquals(2, jdx.SQLStatement("UPDATE Purchase SET amount = amount + 1 WHERE productId = 7", 0));
		List rows = jdx.SQLQuery("SELECT name, addr_city FROM Customer ORDER BY custId", JDXS.ALL, 0);
		assertEquals(Arrays.asList("name", "Ann", "addr_city", "Oslo"), rows.get(0));
		// The pen purchases become 11 and 21 while ink stays at 30. Ascending with a limit of 2
		// gives 11 and 21, after the header list ["amount"].
		rows = jdx.SQLQuery("SELECT amount FROM Purchase ORDER BY amount", 2, JDXS.SQFLAG_SPLIT_COLUMNS_FROM_VALUES);
		assertEquals(Arrays.asList(Arrays.asList("amount"), Arrays.asList(11.0), Arrays.asList(21.0)), rows);
	}

	@Test
	public void sequences() throws Exception {
		// Reserving 10 from next value 100 returns 100 and moves the next value to 110. Reserving
		// 1 returns 110, leaving 111.
		assertEquals(100, jdx.getNextSequence("CustSeq", 10));
		assertEquals(110, jdx.getNextSequence("CustSeq", 1));
		// JDXSeqUtil reserves a block of 5 (111 to 115) and hands the numbers out one at a time.
		// The direct call after it therefore gets 116.
		JDXSeqUtil seq = new JDXSeqUtil("CustSeq", setup, 5);
		assertEquals(111, seq.getNextSeq());
		assertEquals(112, seq.getNextSeq());
		assertEquals(116, jdx.getNextSequence("CustSeq", 1));
	}

	@Test
	public void sessionValues() throws Exception {
		File log = new File("target/orm-jobs.log");
		log.delete();
		jdx.setValue(JDXS.OBJECT_JDX_LOGFILE, log.getPath());
		assertEquals(log.getPath(), jdx.getValue(JDXS.OBJECT_JDX_LOGFILE));
		// A database call after the log file is set puts output in the file. Resetting the log
		// file then clears the value.
		jdx.getDBVersion();
		jdx.setValue(JDXS.OBJECT_RESET_JDX_LOGFILE, null);
		assertTrue(log.length() > 0);
		jdx.setValue(JDXS.OBJECT_DEBUG_LEVEL, 3);
		assertEquals(3, jdx.getValue(JDXS.OBJECT_DEBUG_LEVEL));
		assertNull(jdx.getValue(JDXS.OBJECT_JDX_LOGFILE));
		assertEquals(Boolean.TRUE, jdx.getValue(JDXS.OBJECT_DATABASE_CONNECTION_ALIVE));
		// The session holds one connection, and it is free between calls. After closeDBConnection
		// the count is 0, yet getDBVersion still works.
		assertEquals(1, jdx.getValue(JDXS.OBJECT_NUM_DATABASE_CONNECTIONS));
		assertEquals(1, jdx.getValue(JDXS.OBJECT_NUM_FREE_DATABASE_CONNECTIONS));
		jdx.closeDBConnection();
		assertEquals(0, jdx.getValue(JDXS.OBJECT_NUM_DATABASE_CONNECTIONS));
		assertTrue(jdx.getDBVersion().startsWith("SQLite"));
	}

	@Test
	public void xmlizeDeepObject() throws Exception {
		insertSample();
		Customer ann = ann(JDXS.FLAG_DEEP, null);
		// The ampersand and quotes check that attribute values are escaped in the XML.
		ann.name = "Ann & \"Co\"";
		List xml = jdx.xmlize(ann, JDXS.FLAG_DEEP, null);
		assertEquals(1, xml.size());
		String s = (String) xml.get(0);
		assertTrue(s, s.startsWith("<?xml version=\"1.0\"?><" + CUSTOMER + " "));
		assertTrue(s, s.contains("name=\"Ann &amp; &quot;Co&quot;\""));
		assertTrue(s, s.contains("<purchases><" + PURCHASE + " "));
		assertTrue(s, s.contains("amount=\"30.0\""));
		// a null element of an array is skipped; the others are still written
		xml = jdx.xmlize(new Object[] { null, ann(JDXS.FLAG_DEEP, null) }, JDXS.FLAG_DEEP, null);
		// The list has two entries, with the customer's XML at index 1.
		assertEquals(2, xml.size());
		assertTrue((String) xml.get(1), ((String) xml.get(1)).contains("<" + CUSTOMER + " "));
	}

	@Test
	public void jsonAndVirtualClasses() throws Exception {
		Note note = new Note();
		// Note's values go in and out by attribute name. Memo is a JDXVirtualClassImpl that is
		// queried by the class name "Memo".
		note.setAttribValue("noteId", 3);
		note.setAttribValue("body", "hello");
		jdx.insert(note, JDXS.FLAG_DEEP, null);
		Note read = (Note) jdx.query(Note.class.getName(), "noteId=3", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
		assertEquals("hello", read.getAttribValue("body"));
		JDXVirtualClassImpl memo = new JDXVirtualClassImpl("Memo");
		memo.setAttribValue("memoId", 4);
		memo.setAttribValue("text", "remember");
		jdx.insert(memo, JDXS.FLAG_DEEP, null);
		JDXVirtualClassImpl readMemo = (JDXVirtualClassImpl) jdx.query("Memo", "memoId=4", JDXS.ALL, JDXS.FLAG_DEEP, null).get(0);
		assertEquals("remember", readMemo.getAttribValue("text"));
		read.setAttribValue("body", "bye");
		jdx.update(read, JDXS.FLAG_DEEP, null);
		readMemo.setAttribValue("text", "forget");
		jdx.update(readMemo, JDXS.FLAG_DEEP, null);
		// The cross join of one Note row and one Memo row gives a single row holding both updated
		// values.
		assertEquals(Arrays.asList(Arrays.asList("body", "bye", "text", "forget")),
				jdx.SQLQuery("SELECT body, text FROM Note, Memo", JDXS.ALL, 0));
		jdx.delete(read, JDXS.FLAG_DEEP, null);
		jdx.delete(readMemo, JDXS.FLAG_DEEP, null);
		assertEquals(0, jdx.query("Memo", null, JDXS.ALL, JDXS.FLAG_DEEP, null).size());
		assertEquals(0, jdx.query(Note.class.getName(), null, JDXS.ALL, JDXS.FLAG_DEEP, null).size());
	}
}
