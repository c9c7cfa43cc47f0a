/*
 * Runs FtpManager against an in-process fake FTP server that is created per test. The server has
 * one account whose home is "/" and contains the directory /appsdh/mq/sub. The manager is built
 * with a home directory: connect returns a client already in that directory, or null when the
 * directory does not exist. Upload, list, download, delete and directory changes are then checked
 * in sequence on one connection.
 */
package com.talrivex.datakeeper.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FakeFtpServer server;

	@Before
	public void startServer() {
		server = new FakeFtpServer();
		// Port 0 makes the fake server choose a free port; manager() reads it back after start.
		server.setServerControlPort(0);
		// The account's own home is "/", which is where changeToHomeDirectory later lands, not the
		// manager's home directory.
		server.addUserAccount(new UserAccount("mq", "CHANGE_ME", "/"));
		UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new DirectoryEntry("/appsdh/mq/sub"));
		server.setFileSystem(fileSystem);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private FtpManager manager(String homedir) {
		return new FtpManager("127.0.0.1", String.valueOf(server.getServerControlPort()), "mq", "CHANGE_ME", homedir);
	}

	/**
	 * Keeps only the last path component, so listings that return full paths and listings that
	 * return bare names compare equal.
	 */
	private static Set names(FTPFile[] files) {
		Set names = new HashSet();
		for (int i = 0; i < files.length; i++) {
			names.add(new File(files[i].getName()).getName());
		}
		return names;
	}

	@Test
	public void transferInHomeDirectory() throws Exception {
		FtpManager ftpMgr = manager("/appsdh/mq");
		FTPClient ftp = ftpMgr.connect();
		ftp.enterLocalPassiveMode();
		// connect has already changed into the manager's home directory.
		assertEquals("/appsdh/mq", ftpMgr.printWorkingDirectory(ftp));

		File one = folder.newFile("one.txt");
		Files.write(one.toPath(), "203.0.113.60,5000,develop,develop2026\n".getBytes("GB2312"));
		File two = folder.newFile("two.txt");
		Files.write(two.toPath(), "second".getBytes("GB2312"));
		assertTrue(ftpMgr.upload(ftp, "1.txt", one.getPath()));
		assertTrue(ftpMgr.upload(ftp, "2.txt", two.getPath()));
		// Uploading into a directory that does not exist returns false instead of throwing.
		assertFalse(ftpMgr.upload(ftp, "none/2.txt", two.getPath()));
		// The listings include the subdirectory as well as the two uploaded files.
		Set expected = new HashSet(Arrays.asList(new String[] { "1.txt", "2.txt", "sub" }));
		assertEquals(expected, names(ftpMgr.listFile(ftp, "/appsdh/mq")));
		assertEquals(expected, names(ftpMgr.listName(ftp, "/appsdh/mq")));

		File local = new File(folder.getRoot(), "password.txt");
		assertTrue(ftpMgr.download(ftp, "1.txt", local.getPath()));
		assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(local.toPath()));
		// Downloading a file that is not there returns false.
		assertFalse(ftpMgr.download(ftp, "3.txt", local.getPath()));

		assertTrue(ftpMgr.deleteFile(ftp, "1.txt"));
		// Deleting the same file a second time returns false.
		assertFalse(ftpMgr.deleteFile(ftp, "1.txt"));
		assertFalse(names(ftpMgr.listName(ftp, "/appsdh/mq")).contains("1.txt"));

		assertTrue(ftpMgr.changeWorkingDirectory(ftp, "sub"));
		assertEquals("/appsdh/mq/sub", ftpMgr.printWorkingDirectory(ftp));
		assertTrue(ftpMgr.changeToParentDirectory(ftp));
		assertEquals("/appsdh/mq", ftpMgr.printWorkingDirectory(ftp));
		// The result is "/", the account's home, even though the manager was built with
		// /appsdh/mq.
		assertTrue(ftpMgr.changeToHomeDirectory(ftp));
		assertEquals("/", ftpMgr.printWorkingDirectory(ftp));
		ftpMgr.close(ftp);
	}

	@Test
	public void missingHomeDirectoryGivesNull() {
		// A home directory missing on the server makes connect return null.
		assertNull(manager("/appsdh/none").connect());
	}
}
