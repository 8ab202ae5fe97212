/*
 * Runs a JX server in a separate JVM and drives it over RMI. Each RMI test picks a free port and
 * launches the server through ServerLauncher. It then polls the registry until the name JXTest is
 * bound, and finally ends the server with JXServerShutdown. Each SQLite database under target
 * first gets its JXItem table through the class-less EMPTY mapping, then is used through the ITEMS
 * mapping. ids reads back the stored keys in sorted order for comparison. The pool test runs in
 * this JVM and checks that starting a pool name again closes the old pool's databases.
 */
package com.zaltavo.jx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jdx.JDXS;
import com.zaltavo.jdx.JDXSImpl;
import com.zaltavo.jdx.TestLicence;
import com.zaltavo.testmodel.jx.JXItem;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JXServerTest {

	static final String EMPTY = new File("src/test/resources/mappings/empty.jdx").getAbsolutePath();
	static final String ITEMS = new File("src/test/resources/mappings/jx_item.jdx").getAbsolutePath();

	/**
	 * Builds a JDX service URL for the SQLite file db and a mapping path, for example
	 * "JDX:jdbc:sqlite:/abs/target/x.db;JDX_DBTYPE=SQLITE;...;JDX_ORMFile=" followed by the
	 * mapping path and a closing semicolon.
	 */
	static String serviceURL(File db, String mapping) {
		return "JDX:jdbc:sqlite:" + db.getAbsolutePath() + ";JDX_DBTYPE=SQLITE;JDBC_DRIVER=org.sqlite.JDBC;"
				+ "user=sa;password=sa;JDX_ORMFile=" + mapping + ";";
	}

	/**
	 * Runs a class in its own JVM as README says, its output going to target/<log>; RMI leases last
	 * 2 s, so that a server sees a killed client's references end soon.
	 */
	public static Process java(String log, String mainClass, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, so test classes such as TxClient
		// and ServerLauncher load there; "==" makes the named policy file the only policy in
		// force.
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-DJX_HOME=" + new File("").getAbsolutePath(),
				"-Djava.security.policy==" + new File("config/java2.security.policy").getAbsolutePath(),
				"-Djava.rmi.server.hostname=127.0.0.1", "-Djava.rmi.dgc.leaseValue=2000", mainClass));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout and written to target/<log>, replacing any earlier run's
		// file; the caller owns the returned Process and must wait for or end it.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target", log)).start();
	}

	static List<Integer> ids(JDXS jdx) throws Exception {
		List<Integer> ids = new ArrayList<>();
		// A null filter with JDXS.ALL returns every stored row; the cast holds only for a service
		// opened with the ITEMS mapping.
		for (Object o : jdx.query(JXItem.class.getName(), null, JDXS.ALL, JDXS.FLAG_SHALLOW, null))
			ids.add(((JXItem) o).itemId);
		// A null comparator sorts the Integers in natural order, so the result does not depend on
		// query order.
		ids.sort(null);
		return ids;
	}

	/** Starts JXServer in its own JVM on a free port, waits until it is bound, and returns its URL. */
	static String startServer(Process[] server, String log) throws Exception {
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed before the server starts so
		// that the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The one-element array hands the Process back to the caller alongside the returned URL.
		server[0] = java(log, ServerLauncher.class.getName(), "-RMI_HOSTNAME", "localhost", "-RMI_PORT", "" + port, "JXTest");
		// Polls every 200 ms for up to 30 s; a lookup fails into the catch while the registry is
		// not yet up or JXTest is not yet bound.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
			// Checked on each pass, so a server that exits fails the test at once instead of after
			// the full 30 s.
			assertTrue("server ended early", server[0].isAlive());
			try {
				LocateRegistry.getRegistry("localhost", port).lookup("JXTest");
				return "rmi://localhost:" + port + "/JXTest";
			} catch (Exception notYet) {
				assertTrue("server not bound in 30 s", System.currentTimeMillis() < end);
			}
		}
	}

	/** Stops the server with JXServerShutdown; true when it ended. */
	static boolean stopServer(Process server, String url) throws Exception {
		// The shutdown client's exit code is ignored here; the server then gets up to 30 s to end
		// by itself.
		java("jx-shutdown.log", JXServerShutdown.class.getName(), url).waitFor(30, TimeUnit.SECONDS);
		boolean ended = server.waitFor(30, TimeUnit.SECONDS);
		// Runs in every case, so no server outlives the test, while ended still records whether it
		// stopped without being killed.
		server.destroyForcibly();
		return ended;
	}

	/** A new database holding the table JXItem, made over RMI through a mapping without classes. */
	static File itemTable(String url, String name) throws Exception {
		File db = new File("target", name);
		db.delete();
		// The EMPTY mapping lets a connection open before the table exists; CREATE TABLE runs
		// through the remote JDXS handle.
		JXResource sql = new JXResource(serviceURL(db, EMPTY), JXResource.CONNECTION_PROTOCOL_RMI, url);
		sql.getJDXHandle().SQLStatement("CREATE TABLE JXItem (itemId INTEGER PRIMARY KEY, name VARCHAR(40))", 0);
		sql.close();
		return db;
	}

	@Test
	public void servesOrmCallsAndTransactionsOverRmiAndShutsDown() throws Exception {
		TestLicence.licensed();
		Process[] server = new Process[1];
		String url = startServer(server, "jx-server.log");
		boolean ended;
		try {
			File db = itemTable(url, "jx-server.db");
			JXResource resource = new JXResource(serviceURL(db, ITEMS), JXResource.CONNECTION_PROTOCOL_RMI, url);
			JDXS jdx = resource.getJDXHandle();
			JXSession session = resource.getJXSessionHandle();
			// Both handles are remote stubs rather than the local implementation classes, which
			// shows the calls go over RMI.
			assertFalse(jdx instanceof JDXSImpl);
			assertFalse(session instanceof JXSessionImpl);

			jdx.insert(new JXItem(1, "pen"), JDXS.FLAG_SHALLOW, null);
			List pens = jdx.query(JXItem.class.getName(), "name='pen'", JDXS.ALL, JDXS.FLAG_SHALLOW, null);
			assertEquals(1, pens.size());
			assertEquals("pen", ((JXItem) pens.get(0)).name);

			session.tx_begin();
			jdx.insert(new JXItem(2, "ink"), JDXS.FLAG_SHALLOW, null);
			session.tx_commit();
			session.tx_begin();
			jdx.insert(new JXItem(3, "pad"), JDXS.FLAG_SHALLOW, null);
			session.tx_rollback();
			// Item 3 was rolled back, so only items 1 and 2 remain.
			assertEquals(Arrays.asList(1, 2), ids(jdx));

			// A service handed back by the client leaves the session and RMI.
			Vector second = session.open(serviceURL(db, ITEMS));
			// second.get(0) is used as a JDXS stub; after close, a call on it must throw
			// NoSuchObjectException, and any answer reaches fail.
			session.close(second);
			try {
				((JDXS) second.get(0)).query(JXItem.class.getName(), null, JDXS.ALL, JDXS.FLAG_SHALLOW, null);
				fail("a closed service still answers");
			} catch (NoSuchObjectException expected) {
			}
			// An empty transaction after closing second shows the session still accepts
			// transactions.
			session.tx_begin();
			session.tx_commit();
			resource.close();
		} finally {
			// Runs even when an assertion above fails, so the server process is always stopped.
			ended = stopServer(server[0], url);
		}
		assertTrue("server still running after JXServerShutdown", ended);
		// Checked only after ended is true, so it is the server's own exit code rather than one
		// from destroyForcibly.
		assertEquals(0, server[0].exitValue());
		// with the server gone, the lookup of JXServerShutdown fails, which its exit code tells
		Process again = java("jx-shutdown.log", JXServerShutdown.class.getName(), url);
		assertTrue(again.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, again.exitValue());
	}

	/** A client that begins a transaction, inserts, says so, and waits to be killed. */
	public static class TxClient {
		/**
		 * args[0] is the service URL and args[1] the server URL; the 60 s sleep keeps the client
		 * alive with item 9 uncommitted until it is killed.
		 */
		public static void main(String[] args) throws Exception {
			JXResource resource = new JXResource(args[0], JXResource.CONNECTION_PROTOCOL_RMI, args[1]);
			resource.getJXSessionHandle().tx_begin();
			resource.getJDXHandle().insert(new JXItem(9, "lost"), JDXS.FLAG_SHALLOW, null);
			// The parent polls this client's log for this word, so it is printed only after the
			// insert returns inside the open transaction.
			System.out.println("inserted");
			Thread.sleep(60000);
		}
	}

	@Test
	public void sessionOfAKilledClientRollsBackWhenItsLeaseEnds() throws Exception {
		TestLicence.licensed();
		Process[] server = new Process[1];
		String url = startServer(server, "jx-server-killed.log");
		try {
			String items = serviceURL(itemTable(url, "jx-killed.db"), ITEMS);
			Process client = java("jx-tx-client.log", TxClient.class.getName(), items, url);
			File log = new File("target/jx-tx-client.log");
			// Rereads the whole log every 200 ms; the file exists from process start because
			// output is redirected there.
			for (long end = System.currentTimeMillis() + 30000; !new String(Files.readAllBytes(log.toPath())).contains("inserted"); Thread.sleep(200))
				assertTrue("client did not insert in 30 s", client.isAlive() && System.currentTimeMillis() < end);
			// The client is killed without closing its resource, so only expiry of its 2 s DGC
			// lease lets the server end its session and roll back.
			client.destroyForcibly().waitFor();

			JXResource resource = new JXResource(items, JXResource.CONNECTION_PROTOCOL_RMI, url);
			JDXS jdx = resource.getJDXHandle();
			// Retries every 500 ms while the dead client's transaction still blocks the insert,
			// failing only after 30 s.
			for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(500)) {
				try {
					jdx.insert(new JXItem(1, "pen"), JDXS.FLAG_SHALLOW, null);
					break;
				} catch (Exception locked) {
					assertTrue("database still locked 30 s after the client died: " + locked, System.currentTimeMillis() < end);
				}
			}
			// Only item 1 remains, so item 9 from the killed client was rolled back.
			assertEquals(Arrays.asList(1), ids(jdx));
			resource.close();
		} finally {
			stopServer(server[0], url);
		}
	}

	@Test
	public void badOptionPrintsUsageAndExits1() throws Exception {
		// RMI_PROT is not a known option; the expected log text names it without its dash.
		Process server = java("jx-bad-option.log", ServerLauncher.class.getName(), "-RMI_PROT", "1", "JXTest");
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, server.exitValue());
		String out = new String(Files.readAllBytes(new File("target/jx-bad-option.log").toPath()));
		// Passing out as the message shows the whole log if the check fails.
		assertTrue(out, out.contains("Unknown option: RMI_PROT") && out.contains(JXServer.USAGE_TEXT));
	}

	@Test
	public void poolStartsHandsOutResourcesAndShutsDown() throws Exception {
		TestLicence.licensed();
		File db = new File("target/jx-pool.db");
		db.delete();
		Hashtable props = new Hashtable();
		props.put(JDX_ORMappingPool.ServiceURLKey, serviceURL(db, EMPTY));
		props.put(JDX_ORMappingPool.JDBCDriverKey, "org.sqlite.JDBC");
		// One initial database, which the size checks after the restart expect.
		props.put(JDX_ORMappingPool.InitialCapacityKey, "1");
		// startup registers the pool under jxPool, where the static getJXResourcePool finds it.
		new JDX_ORMappingPool().startup("jxPool", props);
		JXResourcePool pool = JDX_ORMappingPool.getJXResourcePool("jxPool");
		JXResource resource = pool.getResource();
		JDXS jdx = resource.getJDXHandle();
		jdx.SQLStatement("CREATE TABLE JXPoolRow (id INTEGER PRIMARY KEY)", 0);
		jdx.SQLStatement("INSERT INTO JXPoolRow VALUES (7)", 0);
		assertEquals(1, jdx.SQLQuery("SELECT id FROM JXPoolRow", JDXS.ALL, 0).size());
		pool.releaseResource(resource);
		// a pool started again under the same name replaces the old one, whose databases are closed
		new JDX_ORMappingPool().startup("jxPool", props);
		// pool still refers to the replaced pool, whose databases were closed by the second
		// startup.
		assertEquals(0, pool.databases.size());
		pool = JDX_ORMappingPool.getJXResourcePool("jxPool");
		assertEquals(1, pool.databases.size());
		JDX_ORMappingPool.shutdown("jxPool");
		assertNull(JDX_ORMappingPool.getJXResourcePool("jxPool"));
		// shutdown removes the name and empties the last pool's databases.
		assertEquals(0, pool.databases.size());
	}
}
