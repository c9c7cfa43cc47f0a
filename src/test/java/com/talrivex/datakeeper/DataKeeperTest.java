/*
 * Tests run against a separate password-server process started once for the class. startServer
 * points the shared DataKeeperConfig at that process and saves its connection list. copyFiles then
 * gives each test fresh copies of the password data and the application config, and puts that list
 * back, so a test that rewrites a file or swaps the list does not affect the next one. The tests
 * cover a one-shot sync, cases that must leave the file alone, Telnet reconnects and lookups, and
 * the periodic thread calling its target after a password changes.
 */
package com.talrivex.datakeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrivex.datakeeper.comm.ConnectionNode;
import com.talrivex.datakeeper.comm.DataKeeperConfig;
import com.talrivex.datakeeper.comm.Telnet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 同步、周期同步和Telnet取密码，连接stubs/PasswordServer.java（在线密码服务器的替身）
 */
public class DataKeeperTest {
	private static Process server;
	private static int port;
	private static Path passwords;
	private static DataKeeperConfig dkConfig;
	/**
	 * Captured once from the config and restored before every test, because
	 * emptyPasswordOrUnknownKeyChangesNothing replaces the config's list.
	 */
	private static List connections;
	private Path appConfig;

	@BeforeClass
	public static void startServer() throws Exception {
		passwords = Files.createTempFile("passwords", ".txt");
		// Binding to port 0 lets the system pick a free port; the socket is closed again so the
		// server process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub through the single-file source launcher, so the working directory must be
		// the project root for the relative stubs paths to resolve.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PasswordServer.java",
				String.valueOf(port), passwords.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Waits for the stub's listening line, so the port is bound before any test connects; null
		// would mean the process ended without printing it.
		assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());

		dkConfig = DataKeeperConfig.getDataKeeperConfig();
		Element serverElement = new Element("server");
		serverElement.addContent(new Element("serverIp").setText("127.0.0.1"));
		serverElement.addContent(new Element("portNo").setText(String.valueOf(port)));
		dkConfig.setServerElement(serverElement);
		connections = dkConfig.getConnectionList();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void copyFiles() throws Exception {
		// The data file is reset because threadCallsTargetAfterPasswordChange overwrites it.
		Files.copy(Paths.get("stubs/passwords.txt"), passwords, StandardCopyOption.REPLACE_EXISTING);
		appConfig = Files.createTempFile("app-config", ".xml");
		Files.copy(Paths.get("stubs/app-config.xml"), appConfig, StandardCopyOption.REPLACE_EXISTING);
		dkConfig.setConfigPath(appConfig.toString());
		dkConfig.setConnectionList(connections);
	}

	private DataKeeper keeper() {
		DataKeeper keeper = new DataKeeper();
		keeper.init();
		return keeper;
	}

	@Test
	public void syncWritesBothKindsOfEntryOnce() throws Exception {
		DataKeeper keeper = keeper();
		// The first sync returns true because the server's passwords differ from the copied
		// config. The second sync must return false and leave the bytes identical, so an
		// up-to-date file is not rewritten.
		assertTrue(keeper.updateConfigFile());
		String text = new String(Files.readAllBytes(appConfig), "GB2312");
		assertTrue(text, text.contains("<password>develop2026</password>"));
		assertTrue(text, text.contains("<password>report2026</password>"));
		assertTrue(text, text.contains("<password>old-main</password>"));
		assertFalse(text, text.contains("old-develop") || text.contains("old-report"));

		byte[] synced = Files.readAllBytes(appConfig);
		assertFalse(keeper.updateConfigFile());
		assertArrayEquals(synced, Files.readAllBytes(appConfig));
	}

	@Test
	public void emptyPasswordOrUnknownKeyChangesNothing() throws Exception {
		byte[] before = Files.readAllBytes(appConfig);
		// Three bad entries: an empty key, a key the stub answers with an empty line, and a known
		// key whose name matches no repeated tag. Each one is paired with the first real
		// connection, yet false and an unchanged file are still expected.
		String[][] cases = { { "", null }, { "198.51.100.9,1,nobody", null }, { "203.0.113.61,5000,report", "none" } };
		for (int i = 0; i < cases.length; i++) {
			ConnectionNode node = new ConnectionNode();
			node.setServerName(cases[i][0]);
			node.setPassword("datasources/datasource/password");
			node.setLabel("datasource");
			node.setName(cases[i][1]);
			// Arrays.asList gives a fixed-size list; copyFiles restores the saved list afterwards.
			dkConfig.setConnectionList(Arrays.asList(new Object[] { connections.get(0), node }));
			assertFalse(cases[i][0], keeper().updateConfigFile());
			assertArrayEquals(cases[i][0], before, Files.readAllBytes(appConfig));
		}
	}

	@Test
	public void telnetReconnectsWithoutDeepeningStack() throws Exception {
		Element element = new Element("telnet");
		element.addContent(new Element("serverIP").setText("127.0.0.1"));
		// The socket is closed at once, so nothing listens on this port and every connect attempt
		// fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			element.addContent(new Element("port").setText(String.valueOf(socket.getLocalPort())));
		}
		// A sleep time of 0 keeps retries from waiting between attempts.
		element.addContent(new Element("sleepTime").setText("0"));
		final List depths = new ArrayList();
		final Error stop = new Error();
		// Records the stack depth on each disconnect and throws on the fifth call to end the
		// retries. One distinct depth shows that retries loop at the same level instead of
		// recursing.
		Telnet telnet = new Telnet(element) {
			public void disconnect() {
				depths.add(Thread.currentThread().getStackTrace().length);
				if (depths.size() == 5)
					throw stop;
			}
		};
		try {
			telnet.conn();
		} catch (Error e) {
			assertSame(stop, e);
		}
		assertEquals(1, new HashSet(depths).size());
	}

	@Test
	public void telnetReadsRecordOfKey() throws Exception {
		// Uses the test server's port, with empty strings for the two middle arguments.
		Telnet telnet = new Telnet("127.0.0.1", "", "", port);
		telnet.conn();
		// The answer is the whole record line as the stub sends it. An unknown key gives an empty
		// string.
		assertEquals("203.0.113.60,5000,develop,develop2026", telnet.getPasswd("203.0.113.60,5000,develop"));
		assertEquals("", telnet.readLine("198.51.100.9,1,nobody"));
		telnet.disconnect();
	}

	/** 周期同步调用的对象：记下调用，并让线程休眠 */
	public static class Target {
		private final CountDownLatch called = new CountDownLatch(1);

		public void restart() {
			dkConfig.setUpdateCycle(24 * 60);
			called.countDown();
		}
	}

	@Test
	public void threadCallsTargetAfterPasswordChange() throws Exception {
		// Brings the file up to date first, so the thread's first check finds nothing to change.
		assertTrue(keeper().updateConfigFile());
		// A cycle of 0 makes the thread check again without a pause.
		dkConfig.setUpdateCycle(0);
		Target target = new Target();
		DataKeeperThread thread = new DataKeeperThread();
		thread.setDaemon(true);
		thread.setTarget(target);
		thread.setMethod("restart");
		thread.start();
		// With no password changed, restart must not be called within one second.
		assertFalse(target.called.await(1, TimeUnit.SECONDS));

		// Only the develop password changes (develop2026 becomes changed); report keeps its value.
		Files.write(passwords, Arrays.asList("203.0.113.60,5000,develop,changed", "203.0.113.61,5000,report,report2026"));
		// The thread must notice the change, call restart within 30 seconds and have written the
		// new password.
		assertTrue(target.called.await(30, TimeUnit.SECONDS));
		String text = new String(Files.readAllBytes(appConfig), "GB2312");
		assertTrue(text, text.contains("<password>changed</password>"));
	}
}
