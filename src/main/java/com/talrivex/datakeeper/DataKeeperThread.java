/*
 * Runs the password sync in a loop on its own thread. Each pass builds a fresh DataKeeper, and
 * when the configuration file was rewritten it reflectively calls a public no-argument method,
 * named by method, on target. The thread then sleeps for the update cycle read from the shared
 * configuration, and an interrupt ends the loop. target and method must be set before start for
 * the callback to run.
 */
package com.talrivex.datakeeper;

import com.talrivex.datakeeper.comm.DataKeeperConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class DataKeeperThread extends Thread {
	
	public static Logger log = Logger.getLogger(DataKeeperThread.class.getName());
	
	private boolean flag = true;
	//获取配置文件信息
	private DataKeeperConfig dkConfig = DataKeeperConfig.getDataKeeperConfig();
	//需要执行其方法的对象
	private Object target;
	//对象方法
	private String method;
	
	public void run(){
		//线程开始
		while(flag){
			DataKeeper keeper = new DataKeeper();
			keeper.init();
			//执行修改配置文件操作
			if (keeper.updateConfigFile()){
				/***修改配置文件成功之后，重启相应的应用***/
				//判断执行方法是否存在以及其对象是否存在
				if (target != null && method != null && !"".equals(method)){
					// The callback runs only after a pass that actually rewrote the file, not
					// after passes with no change or a failure.
					executeMethod();
				}
			}
			try {
				// updateCycle is counted in minutes: the default 24 gives 24*60*1000 = 1,440,000
				// ms. The int product stays in range only up to 35791 minutes.
				Thread.sleep(dkConfig.getUpdateCycle()*60 *1000);
			} catch (InterruptedException e) {
				// An interrupt is the only thing that stops the loop. An interrupt set during the
				// update is noticed when sleep starts, since sleep throws at once if the flag is
				// already set.
				flag = false;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 执行制定对象的制定的方法
	 */
	@SuppressWarnings("unchecked")
	private void executeMethod(){
		Class cls = target.getClass();
		try {
			//根据方法名获取类方法对象
			Method m = cls.getMethod(method, new Class[]{});
			//执行类的方法
			m.invoke(target, new Object[]{});
			log.info("执行行类" + cls.getName() + "的" + m.getName() + "方法成功！");
		} catch (SecurityException e) {
			e.printStackTrace();
			log.debug(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			log.debug(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			log.debug(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			log.debug(e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			log.debug(e);
		}
	}
	
	
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		DataKeeperThread thread = new DataKeeperThread();
		//设置线程执行对象
		thread.setTarget(thread);
		//设置线程执行方法
		thread.setMethod("getMethod");
		
		thread.start();
		
	}

	/**
	 * @return the target
	 */
	public Object getTarget() {
		return target;
	}

	/**
	 * @param target the target to set
	 */
	public void setTarget(Object target) {
		this.target = target;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

}
