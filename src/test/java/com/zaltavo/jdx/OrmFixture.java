/*
 * Before each test, builds a SQLite file with the mapped tables and one jdxSequence row, opens a
 * JDXSetup on it through FirstSessionTest, checks out one resource and keeps that resource's JDXS
 * handle in jdx. After each test, it checks the resource back in and then closes the setup.
 * Subclasses combine the static builders into customer, purchase, product and tag graphs, and
 * insertSample loads one shared data set through jdx.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXResource;
import com.zaltavo.testmodel.orm.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/** A fresh SQLite database with the tables of mappings/orm.jdx and a session of JDXSetup on it. */
public abstract class OrmFixture {
	static final String MAPPING = "src/test/resources/mappings/orm.jdx";
	static final String CUSTOMER = Customer.class.getName();
	static final String PURCHASE = Purchase.class.getName();
	/**
	 * The statements run in order on the new file. The last one stores sequence CustSeq under ORM
	 * id 'orm', with next value 100 and maximum increment 10, so the sequence tests get 100 as
	 * their first number. Purchase's key is AUTOINCREMENT, so keys the database makes start at 1
	 * in an empty table.
	 */
	static final String[] TABLES = {
		"CREATE TABLE Customer (custId INTEGER PRIMARY KEY, name VARCHAR(40), addr_street VARCHAR(40), addr_city VARCHAR(40), version INTEGER)",
		"CREATE TABLE Purchase (purchaseId INTEGER PRIMARY KEY AUTOINCREMENT, amount DOUBLE, productId INTEGER, custId INTEGER)",
		"CREATE TABLE Product (productId INTEGER PRIMARY KEY, name VARCHAR(40))",
		"CREATE TABLE ProductTag (productId INTEGER, tagId INTEGER, PRIMARY KEY (productId, tagId))",
		"CREATE TABLE Tag (tagId INTEGER PRIMARY KEY, label VARCHAR(40))",
		"CREATE TABLE Team (teamId INTEGER PRIMARY KEY, name VARCHAR(40))",
		"CREATE TABLE Member (memberId INTEGER PRIMARY KEY, teamId INTEGER)",
		"CREATE TABLE MemberTag (memberId INTEGER, tagId INTEGER, PRIMARY KEY (memberId, tagId))",
		"CREATE TABLE Memo (memoId INTEGER PRIMARY KEY, text VARCHAR(80))",
		"CREATE TABLE Note (noteId INTEGER PRIMARY KEY, body VARCHAR(80))",
		"CREATE TABLE jdxSequence (jdxORMId VARCHAR(255), seqName VARCHAR(40), startingValue INTEGER, nextValue INTEGER, maxIncrement INTEGER)",
		"INSERT INTO jdxSequence VALUES ('orm', 'CustSeq', 100, 100, 10)" };

	/**
	 * Set only by open and used by close; setup stays null when open fails before the session is
	 * opened.
	 */
	JDXSetup setup;
	JXResource resource;
	JDXS jdx;

	@Before
	public void open() throws Exception {
		TestLicence.licensed();
		File db = new File("target/orm-jobs.db");
		FirstSessionTest.makeTables(db, TABLES);
		setup = FirstSessionTest.open(db, MAPPING);
		resource = setup.checkoutJXResource();
		jdx = resource.getJDXHandle();
	}

	@After
	public void close() {
		// Nothing was opened, so there is nothing to check in or close.
		if (setup == null)
			return;
		// The resource goes back to the setup before the setup itself is closed.
		setup.checkinJXResource(resource);
		setup.close();
	}

	static Customer customer(int id, String name, String city, Purchase... purchases) {
		Customer c = new Customer();
		c.custId = id;
		c.name = name;
		c.addr = new Address();
		c.addr.street = "1 Main St";
		c.addr.city = city;
		// With no purchases given, varargs passes an empty array, not null.
		c.purchases = purchases;
		return c;
	}

	static Purchase purchase(double amount, Product product) {
		Purchase p = new Purchase();
		p.amount = amount;
		p.product = product;
		// The foreign key column is filled even when the product reference itself is not written
		// deep.
		p.productId = product.productId;
		return p;
	}

	static Product product(int id, String name, Tag... tags) {
		Product p = new Product();
		p.productId = id;
		p.name = name;
		p.tags = tags;
		return p;
	}

	static Tag tag(int id, String label) {
		Tag t = new Tag();
		t.tagId = id;
		t.label = label;
		return t;
	}

	/** Two customers with purchases of two products; tags 1 and 2 on the pen. */
	void insertSample() throws Exception {
		// Tags are written shallow first so the deep product insert can add ProductTag rows (7,1)
		// and (7,2) that point at them. The result is 3 purchases: amounts 10 and 30 for custId 1
		// and 20 for custId 2, with two of them on product 7.
		Tag blue = tag(1, "blue"), cheap = tag(2, "cheap");
		jdx.insert(new Tag[] { blue, cheap }, JDXS.FLAG_SHALLOW, null);
		Product pen = product(7, "pen", blue, cheap), ink = product(8, "ink");
		jdx.insert(new Product[] { pen, ink }, JDXS.FLAG_DEEP, null);
		jdx.insert(customer(1, "Ann", "Oslo", purchase(10, pen), purchase(30, ink)), JDXS.FLAG_DEEP, null);
		jdx.insert(customer(2, "Bob", "Rome", purchase(20, pen)), JDXS.FLAG_DEEP, null);
	}
}
