package com.zaltavo.jdx;

import static org.junit.Assert.assertEquals;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SpaceFinder;
import com.j_spaces.dcache.DCacheMapImpl;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.zaltavo.jx.JXResource;
import com.zaltavo.testmodel.cache.Item;

import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A class cache backed by a SECONDARY_CACHE named in the mapping. */
public class SecondaryCacheTest {
	private JDXSetup setup;
	private JXResource resource;

	@BeforeClass
	public static void keepCoherenceToLoopback() {
		// One storage-enabled member of its own cluster, on loopback only.
		System.setProperty("coherence.cluster", "jdx-cache-test-" + ProcessHandle.current().pid());
		System.setProperty("coherence.localhost", "127.0.0.1");
		System.setProperty("coherence.wka", "127.0.0.1");
		System.setProperty("coherence.ttl", "0");
		System.setProperty("coherence.distributed.localstorage", "true");
		System.setProperty("coherence.log.level", "1");
	}

	@AfterClass
	public static void stopCoherence() {
		CacheFactory.shutdown();
	}

	@After
	public void close() {
		if (setup != null) {
			setup.checkinJXResource(resource);
			setup.close();
		}
	}

	private JDXS open(String name, String mapping) throws Exception {
		setup = ClassCacheTest.openWithItems(name, mapping);
		resource = setup.checkoutJXResource();
		return resource.getJDXHandle();
	}

	@Test
	public void coherenceCacheTakesWritesAndPushesChangesBack() throws Exception {
		JDXS jdx = open("coherence", "cache-coherence.jdx");
		String key = jdx.getObjectId(new Item(1, null)).toString();
		NamedCache coherence = CacheFactory.getCache("jdxItems");
		ClassCacheTest.byId(jdx, 1);
		assertEquals("a1", ((Item) coherence.get(key)).name);

		coherence.put(key, new Item(1, "pushed"));
		long end = System.currentTimeMillis() + 10000;
		while (!"pushed".equals(ClassCacheTest.byId(jdx, 1).name) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("pushed", ClassCacheTest.byId(jdx, 1).name);
	}

	@Test
	public void gigaspacesSpaceTakesWrites() throws Exception {
		JDXS jdx = open("gigaspaces", "cache-gigaspaces.jdx");
		ClassCacheTest.byId(jdx, 2);
		Map space = new DCacheMapImpl((IJSpace) SpaceFinder.find("jini://localhost/jdxItems"));
		assertEquals("a2", ((Item) space.get(jdx.getObjectId(new Item(2, null)).toString())).name);
	}
}
