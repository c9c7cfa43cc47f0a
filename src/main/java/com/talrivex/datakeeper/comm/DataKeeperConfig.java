/*
 * Reads DataKeeper.xml from the working directory once, in a static initializer, and exposes its
 * parts through a singleton created on first use. The constructor takes the server element, the
 * target file path from the connections element, the update cycle and one ConnectionNode for each
 * child of connections. If parsing fails, rootElement stays null and the first getDataKeeperConfig
 * call throws NullPointerException from init.
 */
package com.talrivex.datakeeper.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DataKeeperConfig {
	protected static Logger log = Logger.getLogger(DataKeeperConfig.class.getName());
	
	private static DataKeeperConfig dkConfig = null;
	private static Element rootElement;
	
	private Element serverElement;
	
	private List connectionList;
	
	private String configPath;	
	
	private int updateCycle = 24;
	
	/**
	 * 初始化
	 */
	static {
		//将配置文件转成XML树对象
		log.info("++++++++++ 开始初始化DataKeeper配置文件 ++++++++++");
		// user.dir is the directory the JVM was started in, so the program has to be launched
		// where DataKeeper.xml sits. This file is read as UTF-8, while the target file uses
		// GB2312.
		String path = System.getProperty("user.dir") + "/DataKeeper.xml";
		log.info(path);
		try{
			FileInputStream inputStream = new FileInputStream(new File(path));
            Reader reader = new InputStreamReader(inputStream, "utf-8");
			
			SAXBuilder builder = new SAXBuilder();
			//rootNode 为config结点
			Document doc = builder.build(reader);
			rootElement = doc.getRootElement();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private DataKeeperConfig(){
		init();
	}
	
	/**
	 * 将配置文件从XML中读取出来
	 */
	private void init(){
		Element child = null;
		connectionList = new ArrayList();
		serverElement = rootElement.getChild("server");
		// A connections element is required; without it getChild returns null and the constructor
		// throws.
		configPath = rootElement.getChild("connections").getAttributeValue("path");
		//构造结点集合
		List list = rootElement.getChild("connections").getChildren();
		String temp = "";
		//获取同步周期
		temp = rootElement.getChild("parameter").getChildTextTrim("updateCycle");
		if (temp != null && !"".equals(temp)){
			updateCycle = Integer.parseInt(temp);
		}
		Iterator it = list.iterator();
		while(it.hasNext()){
			child = (Element)it.next();
			ConnectionNode node = new ConnectionNode();
			node.setServerName(child.getChildTextTrim("serverName"));
			node.setUsername(child.getChildTextTrim("username"));
			node.setPassword(child.getChildTextTrim("password"));
			//设置标签和标签下的键
			node.setLabel(child.getAttributeValue("lable"));
			node.setName(child.getAttributeValue("key"));
			connectionList.add(node);
		}
	}
	
	
	public static DataKeeperConfig getDataKeeperConfig(){
		// The instance is built on the first call and reused afterwards, so every DataKeeper and
		// DataKeeperThread shares the same connection list and settings.
		if (dkConfig == null){
			dkConfig = new DataKeeperConfig();
		}
		return dkConfig;
	}
	
	public List getConnectionList(){
		return this.connectionList;
	}
	/**
	 * 设置结点列表
	 * @param list
	 */
	public void setConnectionList(List list){
		this.connectionList = list;
	}
	/**
	 * 获取服务器配置信息结点
	 * @return
	 */
	public Element getServerElement(){
		return this.serverElement;
	}
	
	public void setServerElement(Element element){
		this.serverElement = element;
	}
	
	public String getConfigPath(){
		return this.configPath;
	}
	
	public void setConfigPath(String path){
		this.configPath = path;
	}

	/**
	 * @return the updateCycle
	 */
	public int getUpdateCycle() {
		return updateCycle;
	}

	/**
	 * @param updateCycle the updateCycle to set
	 */
	public void setUpdateCycle(int updateCycle) {
		this.updateCycle = updateCycle;
	}
}
