/*
 * Wraps a commons-net FTPClient to reach one server with stored credentials and move files.
 * connect performs the connection, the reply-code check, login, binary mode and an optional
 * directory change. It returns a ready client, or null on any failure. The other methods take that
 * client and delegate to it, and close logs out and disconnects. Settings come from explicit
 * arguments, built-in defaults, or the child texts of a configuration element.
 */
package com.talrivex.datakeeper.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class FtpManager {
	private static Logger log = Logger.getLogger(FtpManager.class.getName());

	private String ipAddress;
	private String port;
	private String user;
	private String pwd;
	private String homedir;

	public FtpManager(String ip, String port, String user, String pwd,
			String homedir) {
		this.ipAddress = ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		this.homedir = homedir;
	}

	public FtpManager() {
		// Built-in connection values. main replaces only the host, taken from its first argument.
		this.ipAddress = "203.0.113.185";
		this.port = "6014";
		this.user = "mq";
		this.pwd = "CHANGE_ME";
		this.homedir = "/appsdh/mq";
	}

	/**
	 * Missing children leave fields null. connect treats a null port like an empty one and uses
	 * the client's default port, and it skips the directory change for a null homedir.
	 */
	public FtpManager(Element element) throws Exception {
		// 获取服务器配置信息
		ipAddress = element.getChildTextTrim("serverName");
		port = element.getChildTextTrim("portNo");
		user = element.getChildTextTrim("username");
		pwd = element.getChildTextTrim("password");
		homedir = element.getChildTextTrim("homedir");
	}

	public FTPClient connect() {
		// 连接
		try {
			log.info("开始建立连接 IpAddress=" + this.ipAddress);
			InetAddress ip = InetAddress.getByName(this.ipAddress);
			FTPClient ftp = new FTPClient();
			// An empty port uses the client's default port. A non-numeric port throws
			// NumberFormatException, which the catch below turns into a null result.
			if ((this.port == null) || (this.port.equals(""))) {
				ftp.connect(ip);
			} else {
				ftp.connect(ip, Integer.parseInt(this.port));
			}
			// 不成功则返回null
			int code = ftp.getReplyCode();
			// A reply that is not a positive completion means the server refused. The socket is
			// closed before returning null so the connection is not left open.
			if (!FTPReply.isPositiveCompletion(code)) {
				ftp.disconnect();
				log.info("FTP服务器拒绝连接 ErrorCode=" + code);
				System.err.println("FTP server refused connection.");
				log.error("FTP server refused connection.[ip=" + this.ipAddress + "]");
				return null;
			}
			// 登陆
			if (!ftp.login(this.user, this.pwd)) {
				ftp.disconnect();
				log.error("登陆失败....");
				return null;
			}
			log.info("登陆成功....");

			// Binary mode is set after login so transfers are byte-exact; ASCII mode could rewrite
			// line endings.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);

			if ((this.homedir != null) && (!this.homedir.equals(""))) {
				// The GB2312 bytes are reread as ISO-8859-1, one char per byte. The client's
				// ISO-8859-1 control encoding then sends the original GB2312 bytes, so non-ASCII
				// directory names reach the server intact.
				String homedir = new String(this.homedir.getBytes("GB2312"),
						"ISO-8859-1");
				boolean flag = ftp.changeWorkingDirectory(homedir);
				if (!flag) {
					log.info("转换目录失败:" + this.homedir);
					log.error("转换目录失败:" + this.homedir);
					ftp.disconnect();
					return null;
				}
				log.info("转换目录成功:" + this.homedir);
			}

			return ftp;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
		return null;
	}

	public void close(FTPClient ftp) {
		try {
			log.info("关闭连接....");
			// logout comes before disconnect. If logout throws, disconnect is skipped and the
			// exception is only printed.
			ftp.logout();
			ftp.disconnect();
			ftp = null;
			log.info("关闭连接成功....");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FTPFile[] listFile(FTPClient ftp, String dir) throws Exception {
		return ftp.listFiles(dir);
	}

	public FTPFile[] listName(FTPClient ftp, String name) throws Exception {
		// Only names are known, so every other FTPFile field keeps its default value. A null or
		// empty listing gives an empty array.
		String[] names = ftp.listNames(name);
		if ((names == null) || (names.length == 0))
			return new FTPFile[0];
		FTPFile[] files = new FTPFile[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new FTPFile();
			files[i].setName(names[i]);
		}
		return files;
	}

	public boolean changeWorkingDirectory(FTPClient ftp, String name)
			throws Exception {
		return ftp.changeWorkingDirectory(name);
	}

	public boolean changeToParentDirectory(FTPClient ftp) throws Exception {
		return ftp.changeToParentDirectory();
	}

	public boolean changeToHomeDirectory(FTPClient ftp) throws Exception {
		// Goes to the server root "/", not to the homedir entered by connect.
		return changeWorkingDirectory(ftp, "/");
	}

	public String printWorkingDirectory(FTPClient ftp) throws Exception {
		return ftp.printWorkingDirectory();
	}

	public boolean download(FTPClient ftp, String ftpFile, String localFile) {
		FileOutputStream localOutStr = null;
		try {
			// Opening the local stream creates or truncates the file before the transfer, so a
			// failed retrieval leaves an empty or partial local file.
			localOutStr = new FileOutputStream(localFile);
			// Same GB2312-to-ISO-8859-1 re-encoding as in connect, so non-ASCII remote names are
			// sent as their GB2312 bytes.
			String file = new String(ftpFile.getBytes("GB2312"),
					"ISO-8859-1");
			boolean flag = ftp.retrieveFile(file, localOutStr);
			if (!flag) {
				log.info("下载文件失败....");
				return false;
			}
			localOutStr.close();
			log.info("下载文件成功....");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return false;
		} finally {
			try {
				if (localOutStr != null)
					localOutStr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean upload(FTPClient ftp, String remote, String localFile) {
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(localFile);
			// The remote name is passed as given, without the re-encoding used in download. The
			// result is storeFile's success flag.
			return ftp.storeFile(remote, inStream);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("上传文件失败.[" + localFile + "]");
			log.error(e);
			return false;
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean deleteFile(FTPClient ftp, String ftpName) {
		try {
			// An exception returns false after printing the stack trace, without writing to the
			// log.
			if (ftp.deleteFile(ftpName)) {
				log.info("删除文件成功……");
				return true;
			}
			log.info("删除文件失败……");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		FtpManager ftpMgr = new FtpManager();
		if (args.length > 0)
			ftpMgr.ipAddress = args[0];
		FTPClient ftp = ftpMgr.connect();
		// Passive mode has the client open the data connection for the later download.
		ftp.enterLocalPassiveMode();
		ftpMgr.download(ftp, "1.txt", "./password.txt");
		ftpMgr.close(ftp);
	}
}
