/*
 * Checks what the ORM jobs depend on. Tokenizer turns object predicates into SQL: attributes
 * become columns, and reference paths become correlated subqueries. A stale version is refused on
 * update and delete, a failed deep insert leaves no part of its graph, and unknown classes or
 * attributes raise JDXException. translate reaches the class info through JDXSImpl, so it works
 * only when jdx is that implementation.
 */
package com.zaltavo.jdx;

import static org.junit.Assert.*;

import com.zaltavo.testmodel.orm.*;

import java.util.List;

import org.junit.Test;

/** The rules the ORM jobs rest on: predicate translation, optimistic locking, rollback, errors. */
public class OrmRulesTest extends OrmFixture {
	String translate(String className, String predicate) throws Exception {
		return Tokenizer.translatePredicate(((JDXSImpl) jdx).getClassInfo(className), predicate);
	}

	@Test
	public void tokenizerTranslatesPredicates() throws Exception {
		// attributes become their columns, inline ones with their flattened column; quoted text,
		// keywords and numbers pass unchanged
		assertEquals(" name='name' AND  addr_city<>'x'", translate(CUSTOMER, "name='name' AND addr.city<>'x'"));
		// An aggregate call inside a predicate passes through unchanged, apart from the spacing.
		assertEquals(" amount>= avg(amount) ", translate(PURCHASE, "amount>=avg(amount)"));
		String path = translate(PURCHASE, "jdxObject.product.name='pen'");
		// The path through the product reference becomes a subquery, joined on productId to the
		// outer row, which is named jdxObject.
		assertEquals(" (SELECT Product.name FROM Product WHERE (jdxObject.productId=Product.productId)) ='pen'", path);
		insertSample();
		assertEquals(2, jdx.query(PURCHASE, "jdxObject.product.name='pen'", JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
		// The largest purchase is 30 for Ann and 20 for Bob, so only Ann passes > 25.
		List l = jdx.query(CUSTOMER, "max(jdxObject.purchases.amount)>25", JDXS.ALL, JDXS.FLAG_SHALLOW, null);
		assertEquals(1, l.size());
		assertEquals("Ann", ((Customer) l.get(0)).name);
		try {
			translate(PURCHASE, "amount>max(amount");
			fail();
		} catch (Exception e) {
			// An unclosed argument fails with this exact message.
			assertEquals("Aggregate function argument not closed by ')'", e.getMessage());
		}
	}

	@Test
	public void staleUpdateIsRefusedByOptimisticLocking() throws Exception {
		jdx.insert(customer(1, "Ann", "Oslo"), JDXS.FLAG_DEEP, null);
		// Both copies are read at version 1. Updating the first raises the row to 2, so the stale
		// copy's version 1 no longer matches on update or delete.
		Customer first = (Customer) jdx.query(CUSTOMER, "custId=1", JDXS.ALL, JDXS.FLAG_SHALLOW, null).get(0);
		Customer stale = (Customer) jdx.query(CUSTOMER, "custId=1", JDXS.ALL, JDXS.FLAG_SHALLOW, null).get(0);
		first.name = "Anna";
		jdx.update(first, JDXS.FLAG_SHALLOW, null);
		stale.name = "Annie";
		try {
			jdx.update(stale, JDXS.FLAG_SHALLOW, null);
			fail("stale update accepted");
		} catch (JDXException expected) {
		}
		try {
			jdx.delete(stale, JDXS.FLAG_SHALLOW, null);
			fail("stale delete accepted");
		} catch (JDXException expected) {
		}
		Customer now = (Customer) jdx.query(CUSTOMER, "custId=1", JDXS.ALL, JDXS.FLAG_SHALLOW, null).get(0);
		assertEquals("Anna", now.name);
		assertEquals(2, now.version);
	}

	@Test
	public void failedDeepInsertIsRolledBackWhole() throws Exception {
		Purchase clash = purchase(10, product(7, "pen"));
		clash.purchaseId = 5;
		// Purchase 5 exists before the deep insert, whose purchase reuses key 5.
		jdx.insert(clash, JDXS.IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE, null);
		Purchase again = purchase(20, product(7, "pen"));
		again.purchaseId = 5;
		try {
			jdx.insert(customer(1, "Ann", "Oslo", again), JDXS.FLAG_DEEP | JDXS.IFLAG_OVERRIDE_RDBMS_GENERATED_PKEY_VALUE, null);
			fail();
		} catch (JDXSQLException expected) {
		}
		// The key clash on the purchase also removes the customer row written in the same deep
		// insert, while the earlier purchase stays.
		assertEquals(0, jdx.query(CUSTOMER, null, JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
		assertEquals(1, jdx.query(PURCHASE, null, JDXS.ALL, JDXS.FLAG_SHALLOW, null).size());
	}

	@Test
	public void unknownClassOrAttributeIsAJDXException() throws Exception {
		// An unknown class, an unknown attribute, and an unknown attribute at the end of a
		// reference path.
		String[][] bad = { { "com.zaltavo.testmodel.orm.Nothing", null }, { CUSTOMER, "nosuch=1" },
				{ PURCHASE, "jdxObject.product.nosuch='pen'" } };
		for (String[] q : bad) {
			try {
				jdx.query(q[0], q[1], JDXS.ALL, JDXS.FLAG_SHALLOW, null);
				fail(q[0] + " " + q[1]);
			} catch (JDXException expected) {
			}
		}
		try {
			jdx.getAggregate(CUSTOMER, "nosuch", JDXS.AGGR_MAX, null, 0, null);
			fail();
		} catch (JDXException expected) {
			assertTrue(expected.getMessage().contains("unknown attribute 'nosuch'"));
		}
		// the session still works after the errors
		List l = jdx.query(CUSTOMER, null, JDXS.ALL, JDXS.FLAG_SHALLOW, null);
		assertEquals(0, l.size());
	}
}
