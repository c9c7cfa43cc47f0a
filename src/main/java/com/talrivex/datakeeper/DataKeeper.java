/*
 * Keeps passwords in an application's XML configuration file in step with values fetched over
 * Telnet from an online server. init reads the shared DataKeeperConfig singleton for the server
 * address, port and target file path, and it must run before updateConfigFile or getPassword.
 * updateConfigFile walks the configured connection nodes and fetches each password through
 * getPassword. It then finds the matching element with one of the two getChild overloads and
 * rewrites the GB2312 file only when some element's text changed.
 */
package com.talrivex.datakeeper;

import com.talrivex.datakeeper.comm.ConnectionNode;
import com.talrivex.datakeeper.comm.DataKeeperConfig;
import com.talrivex.datakeeper.comm.Telnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * <p>Title: DataKeeper</p>
 * <p>Description: 同步密码组件</p>
 */

public class DataKeeper {
	private static Logger log = Logger.getLogger(DataKeeper.class.getName());
	
	private DataKeeperConfig dkConfig;
	private String serverIP;
	private int port;
	private String configPath;
	
	public void init(){
		//将配置文件转成XML树对象
		dkConfig = DataKeeperConfig.getDataKeeperConfig();
		
		serverIP = dkConfig.getServerElement().getChildTextTrim("serverIp");
		// A missing or non-numeric portNo makes Integer.parseInt throw NumberFormatException,
		// which init does not catch.
		port = Integer.parseInt(dkConfig.getServerElement().getChildTextTrim("portNo"));
		configPath = dkConfig.getConfigPath();
	}
	
	/**
	 * Returns true only when at least one element changed and the file was rewritten. It returns
	 * false when nothing changed, when any fetched password is empty, or when any step throws.
	 */
	public boolean updateConfigFile(String filePath){
		boolean flag = false;
		List connectionList = dkConfig.getConnectionList();
		try{	
			//获取应用的配置文件
			FileInputStream inputStream = new FileInputStream(new File(filePath));
            Reader reader = new InputStreamReader(inputStream, "GB2312");
			
			SAXBuilder builder = new SAXBuilder();
			//rootNode 为config结点
			Document doc = builder.build(reader);
			// The reader is closed right after parsing because the same file is opened again for
			// writing further down.
			reader.close();
			//获取配置文件根结点 
			Element rootelement = doc.getRootElement();
			
			Iterator it = connectionList.iterator();
			while(it.hasNext()){
				ConnectionNode node = (ConnectionNode)it.next();
				//获取应用服务器密码
				String password = getPassword(node.getServerName());
				//当密码为空是则不处理并返回
				if ("".equals(password)){
					log.info("---->取到的密码为空，不作处理……");
					// An empty password ends the whole pass before anything is written, so changes
					// already made to earlier nodes in the in-memory document are dropped.
					return false;
				}
				
				//根据标签获取应用配置文件标签对象并更新配置文件
				if (node.getLabel() == null || node.getName() == null || "".equals(node.getLabel()) || "".equals(node.getName()) ){
					//匹配非重复标签
					Element element = getChild(node.getPassword(), rootelement);
					// Nodes without a label or key are found by plain path. The value is compared
					// with the trimmed element text, so differences in surrounding whitespace
					// alone do not count as a change.
					if (!password.equals(element.getTextTrim())){
						element.setText(password);
						flag = true;
					}
				}else{
					//匹配重复标签
					//获取字段对象根据属性判断获取相应的结点
					Element element = getChild(node.getPassword(), rootelement, node.getLabel(), node.getName());
					// If no sibling carries the wanted key, the lookup yields null, control
					// reaches the catch block and the method returns false.
					if (!password.equals(element.getTextTrim())){
						element.setText(password);
						flag = true;
					}
				}
			}
			
			//更新应用配置文件
			if (flag){
				// Indents with four spaces and breaks lines between elements. The declared
				// encoding matches the writer, so the XML header agrees with the bytes written.
				XMLOutputter outputter = new XMLOutputter("    ", true);
				outputter.setEncoding("GB2312");
	            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(filePath)), "GB2312");
	            outputter.output(doc, writer);
	            writer.close();
	            log.info("---->更新配置文件成功……");
			}else{
				log.info("---->密码没有改变，不需要更新配置文件……");
			}
		}catch(Exception e){
			// Resets the result so that a failure after a change was detected, for example while
			// writing, is still reported as false.
			flag = false;
			e.printStackTrace();
			log.info("-->更新配置文件失败……");
			log.info("Execption Message:" + e.getMessage());
		}
		return flag;
	}
	
	/**
	 * 更新配置文件
	 */
	public boolean updateConfigFile(){
		return updateConfigFile(configPath);
	}
	
	/**
	 * 根据字符串寻找结点
	 * @return
	 */
	public Element getChild(String name, Element rootElement){
		//根据/切割字符串
		String[] s = name.split("/");
		//临时节点
		Element element = rootElement;
		
		// Each '/'-separated segment steps one level below rootElement, taking the first child of
		// that name. For example, "db/password" returns root's child db and then its child
		// password. A missing segment makes the next step throw.
		for (int i = 0; i < s.length; i++ ){
			element = element.getChild(s[i]);
		}
		return element;
	}

	/**
	 * 根据字符串和属性进位寻找结点
	 * @param name
	 * @param rootElement
	 * @param label
	 * @return
	 */
	public Element getChild(String name, Element rootElement,String label, String attr){
		//根据/切割字符串
		String[] s = name.split("/");
		//临时节点
		Element element = rootElement;
		// A segment equal to label picks, among all children named label, the first one whose
		// "key" attribute equals attr. Any other segment takes the first child of that name. For
		// example, path "pool/entry/pwd" with label "entry" and attr "main" selects the entry with
		// key="main" and then its pwd child.
		for (int i = 0; i < s.length; i++ ){
			if (s[i].equals(label)){
				List list = element.getChildren(label);
				Iterator it = list.iterator();
				// Clearing element before the scan means that running through the list without a
				// match leaves null, not the last child.
				element = null;
				while(it.hasNext()){
					element = (Element)it.next();
					if (attr.equals(element.getAttributeValue("key")))
						break;
					element = null;
				}
			}else{
				element = element.getChild(s[i]);
			}
		}
		return element;
	}
	
	
	/**
	 * 通过在线服务器根据应用服务器名字取出相应密码
	 * @param serverName
	 * @return
	 */
	public String getPassword(String serverName)throws Exception{
		// A null or empty name returns "" without contacting the server, and updateConfigFile
		// treats "" as a reason to stop.
		if (serverName == null || ("".equals(serverName))){
			return "";
		}
		String password = "";
		//根据请求发送数据到在线服务中
		Telnet telnet = new Telnet(serverIP, "", "", port);
		// The connection is opened before the try, so the finally disconnect runs only when conn
		// has returned normally.
		telnet.conn();
		try{
			//获取字段
			password = telnet.getPasswd(serverName);
		}finally{
			telnet.disconnect();
		}
		//返回格式为 ip,port,username,password
		if (password != null && !"".equals(password)){
			// Index 3 takes the fourth comma-separated field. A reply with fewer fields throws
			// ArrayIndexOutOfBoundsException to the caller.
			password = password.split(",")[3];
		}
		return password ;
	}
	
	
	/**
	 * Disconnects a commons-net TelnetClient when it is non-null and discards any exception raised
	 * while closing.
	 */
	public void disconnect(TelnetClient telnet){
		try{
			if (telnet != null){
				telnet.disconnect();
			}
		}catch (Exception e){
			
		}
	}
	
	public static void main(String[] args) throws Exception {
		DataKeeper keeper  = new DataKeeper();
		keeper.init();
		// init has to come first because getPassword reads serverIP and port set there.
		System.out.println(keeper.getPassword("203.0.113.60,5000,develop"));
		keeper.updateConfigFile();
	}

}
