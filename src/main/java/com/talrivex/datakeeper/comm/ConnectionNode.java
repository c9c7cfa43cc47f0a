/*
 * Holds the values of one connection entry: the key sent to the online server, the slash-separated
 * path of the password node in the application config, and the repeated-tag label and key
 * attribute that choose which repeated element gets the password.
 */
package com.talrivex.datakeeper.comm;

/**
 * DataKeeper.xml 中一个connection结点
 */
public class ConnectionNode {
	//在线服务器上的键 ip,port,username
	private String serverName;
	
	private String username;
	
	//应用配置文件中密码结点的路径，以/分隔
	private String password;
	
	//重复标签名（lable属性）
	private String label;
	
	//重复标签的key属性值
	private String name;
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
