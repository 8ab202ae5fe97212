/*
 * Checks the per-class caches declared in a mapping by reading Items by id through a session. Each
 * test builds its own database file holding items 1..4, named a1..a4. It then changes rows behind
 * the cache with a plain SQL UPDATE. A read that still returns the old name shows the object came
 * from the cache, and a read that returns the new name shows it came from the table. The setup and
 * the checked-out resource are kept as fields so that close can release them after every test.
 */
package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jx.JXResource;
import com.zaltavo.testmodel.Dept;
import com.zaltavo.testmodel.cache.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Per-class caches declared in a mapping (CACHE MODE ...), used through a session. */
public class ClassCacheTest {
	private JDXSetup setup;
	private JXResource resource;

	/** Makes target/cache-NAME.db with items 1..4 named a1..a4, then opens a session on the mapping. */
	static JDXSetup openWithItems(String name, String mapping) throws Exception {
		TestLicence.licensed();
		// Each test passes its own name, so the tests never share a database file.
		File db = new File("target/cache-" + name + ".db");
		FirstSessionTest.makeTables(db, "CREATE TABLE Item (itemId INTEGER PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE Dept (deptId INTEGER PRIMARY KEY, name VARCHAR(40))",
				"CREATE TABLE Emp (empId INTEGER PRIMARY KEY, deptId INTEGER, name VARCHAR(40))",
				"INSERT INTO Item VALUES (1, 'a1'), (2, 'a2'), (3, 'a3'), (4, 'a4')");
		return FirstSessionTest.open(db, "src/test/resources/mappings/" + mapping);
	}

	private JDXS open(String name, String mapping) throws Exception {
		setup = openWithItems(name, mapping);
		resource = setup.checkoutJXResource();
		return resource.getJDXHandle();
	}

	@After
	public void close() {
		if (setup != null) {
			setup.checkinJXResource(resource);
			setup.close();
		}
	}

	static Item byId(JDXS jdx, int id) throws Exception {
		// Builds a key-only Item to get its object id, then reads by that id; this is the read
		// whose cache hits and misses the tests observe.
		return (Item) jdx.getObjectById(jdx.getObjectId(new Item(id, null)), false, 0, null);
	}

	static void rename(JDXS jdx, int id, String name) throws Exception {
		// The row is changed by SQL and not through an object, so a cached Item keeps its old
		// name.
		jdx.SQLStatement("UPDATE Item SET name = '" + name + "' WHERE itemId = " + id, 0);
	}

	@Test
	public void secondReadIsServedFromTheCache() throws Exception {
		JDXS jdx = open("hit", "cache-readwrite.jdx");
		assertEquals("a3", byId(jdx, 3).name);
		rename(jdx, 3, "changed");
		assertEquals("a3", byId(jdx, 3).name);
		// The first read of item 3 is a miss and the second is a hit: 1 hit out of 2 reads gives
		// 0.5.
		assertEquals(0.5, jdx.getCacheHitRatio(Item.class.getName()), 0.0);
		assertEquals(0.5, (Double) jdx.getValue(JDXS.OBJECT_AVERAGE_CACHE_HIT_RATIO), 0.0);
	}

	@Test
	public void prePopulateFillsTheCacheAtSetUp() throws Exception {
		JDXS jdx = open("prepopulate", "cache-readwrite.jdx");
		rename(jdx, 2, "changed");
		rename(jdx, 3, "changed");
		// Item 2 was loaded into the cache when the session opened, so its rename is not seen;
		// item 3 was not loaded, so it is read from the table.
		assertEquals("a2", byId(jdx, 2).name);
		assertEquals("changed", byId(jdx, 3).name);
	}

	@Test
	public void evictEvictAllAndRefreshForceAFreshRead() throws Exception {
		JDXS jdx = open("evict", "cache-readwrite.jdx");
		rename(jdx, 1, "b1");
		rename(jdx, 2, "b2");
		// byId still returns the cached a1 object here, and evict drops it; item 2 stays cached,
		// as the next assertion shows.
		jdx.evict(byId(jdx, 1));
		assertEquals("b1", byId(jdx, 1).name);
		assertEquals("a2", byId(jdx, 2).name);
		jdx.evictAll(Item.class.getName());
		assertEquals("b2", byId(jdx, 2).name);
		rename(jdx, 2, "c2");
		// evictAll with no class clears the caches of every class, so the c2 rename is seen.
		jdx.evictAll();
		assertEquals("c2", byId(jdx, 2).name);
		rename(jdx, 2, "d2");
		Item cached = byId(jdx, 2);
		// refresh reads d2 from the table and also replaces the cached copy, since the next byId
		// sees d2 as well.
		assertEquals("d2", ((Item) jdx.refresh(cached, 0, null)).name);
		assertEquals("d2", byId(jdx, 2).name);
	}

	@Test
	public void readOnlyCacheRefusesUpdate2AndRelationshipDelete2() throws Exception {
		JDXS jdx = open("readonly", "cache-readonly.jdx");
		List values = new ArrayList();
		values.add("name");
		values.add("x");
		try {
			jdx.update2(Item.class.getName(), "itemId=1", values, 0);
			fail("update2 on a READONLY cache");
		} catch (JDXException expected) {
			assertTrue(expected.getMessage().contains("READONLY"));
		}
		try {
			jdx.delete2(Dept.class.getName(), "deptId=1", 0);
			fail("delete2 of a class with relationships on a READONLY cache");
		} catch (JDXException expected) {
			assertTrue(expected.getMessage().contains("READONLY"));
		}
		// A plain delete2 of Item is still allowed under READONLY and reports 1 deleted row.
		assertEquals(1L, jdx.delete2(Item.class.getName(), "itemId=1", 0));
	}

	@Test
	public void lruCacheDropsItsLeastRecentlyUsedEntryPastSize() throws Exception {
		JDXS jdx = open("lru", "cache-lru.jdx");
		rename(jdx, 1, "b1");
		assertEquals("a1", byId(jdx, 1).name);	// pre-populated
		// Reading 2, then 1, then 3 leaves 2 as the least recently used entry, and the cache drops
		// it once 3 is added. So after the renames, 1 and 3 keep their old names while 2 reads b2,
		// which implies the cache holds two entries.
		byId(jdx, 2);
		byId(jdx, 1);
		byId(jdx, 3);
		rename(jdx, 2, "b2");
		rename(jdx, 3, "b3");
		assertEquals("a1", byId(jdx, 1).name);
		assertEquals("a3", byId(jdx, 3).name);
		assertEquals("b2", byId(jdx, 2).name);
	}
}
