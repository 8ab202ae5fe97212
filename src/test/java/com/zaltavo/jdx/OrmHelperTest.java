/*
 * Runs inserts, queries, aggregates, updates, deletes, raw SQL, a sequence and logging through
 * JDXHelper wrapped around the fixture's setup, instead of through the fixture's jdx handle. The
 * overloads take either a boolean or JDXS flags. A false value gives a shallow read, as shown by
 * the null purchases.
 */
package com.zaltavo.jdx;

import static org.junit.Assert.*;

import com.zaltavo.testmodel.orm.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The same jobs through jdx.JDXHelper, which checks a resource out of the JDXSetup for each call. */
public class OrmHelperTest extends OrmFixture {
	@Test
	public void insertQueryAndAggregates() throws Exception {
		JDXHelper helper = new JDXHelper(setup);
		helper.insert(new Tag[] { tag(1, "blue") }, false);
		helper.insert(product(7, "pen", tag(1, "blue")), true);
		// Each purchase gets a new Product object with key 7, the key already inserted on the line
		// above. The deep query below reads its single tag back.
		helper.insert(customer(1, "Ann", "Oslo", purchase(10, product(7, "pen")), purchase(30, product(7, "pen"))), JDXS.FLAG_DEEP);
		helper.insert(customer(2, "Bob", "Rome"), JDXS.FLAG_DEEP, null);
		Customer ann = (Customer) helper.getObjects(CUSTOMER, "name='Ann'").get(0);
		assertEquals(2, ann.purchases.length);
		assertEquals(1, ann.purchases[0].product.tags.length);
		// With a row limit of 1 and false, the customer comes back shallow, so purchases stays
		// null.
		assertNull(((Customer) helper.getObjects(CUSTOMER, "custId=1", 1, false, null).get(0)).purchases);
		assertEquals(2, helper.access(ann, "purchases", false, null).size());
		assertEquals("Ann", ((Customer) helper.getObjectById(CUSTOMER, "custId=1", true, null)).name);
		assertEquals("Bob", ((Customer) helper.getObjectsByNamedQuery(CUSTOMER, "inCity", Arrays.asList("Rome"), JDXS.ALL).get(0)).name);
		assertEquals(1, helper.getObjectsByNamedQuery(CUSTOMER, "inCity", Arrays.asList("Oslo"), JDXS.ALL, true, null).size());
		// Ann's purchases add up to 10 + 30 = 40.
		assertEquals(40.0, ((Number) helper.getAggregate(PURCHASE, "custId=1", JDXS.AGGR_SUM, "amount", 0, null)).doubleValue(), 0);
		assertEquals(2, helper.getObjectCount(CUSTOMER, null, "custId"));
		assertEquals(1, helper.getObjectCount(PURCHASE, "amount>20", "purchaseId"));
	}

	@Test
	public void updateDeleteSqlSequenceAndLogging() throws Exception {
		JDXHelper helper = new JDXHelper(setup);
		helper.insert(customer(1, "Ann", "Oslo"), true);
		helper.insert(customer(2, "Bob", "Rome"), true);
		Customer ann = (Customer) helper.getObjects(CUSTOMER, "custId=1").get(0);
		ann.name = "Anna";
		helper.update(ann, true);
		// The raw SQL changes the row without touching ann. Only refresh brings the new city into
		// the object.
		helper.SQLStatement("UPDATE Customer SET addr_city='Bergen' WHERE custId=1", 0);
		assertEquals("Bergen", ((Customer) helper.refresh(ann, JDXS.FLAG_SHALLOW, null)).addr.city);
		// The new values are a flat list of attribute name and value pairs. The result is the
		// number of rows changed.
		assertEquals(1, helper.update2(CUSTOMER, "custId=2", Arrays.asList("name", "Bo"), 0));
		List rows = helper.SQLQuery("SELECT name FROM Customer ORDER BY custId", JDXS.ALL, 0);
		// Without a split flag, each row is one flat list that alternates column name and value.
		assertEquals(Arrays.asList(Arrays.asList("name", "Anna"), Arrays.asList("name", "Bo")), rows);
		helper.delete(ann, true);
		assertEquals(1, helper.delete2(CUSTOMER, "name='Bo'"));
		assertEquals(0, helper.getObjectCount(CUSTOMER, null, "custId"));
		// Nothing took numbers from CustSeq earlier in this test, so the first reservation starts
		// at its next value, 100.
		assertEquals(100, helper.getNextSeq("CustSeq", 2));
		File log = new File("target/orm-helper.log");
		helper.setJDXLogging(log.getPath());
		helper.SQLQuery("SELECT 1", 1, 0);
		helper.resetJDXLogging();
		assertTrue(log.exists());
		JDXHelper.closeExistingDBConnections(setup);
	}
}
