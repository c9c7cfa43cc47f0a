/*
 * Opens a telnet connection to a configured host and port and uses it as a line-based
 * request/response channel: readLine or getPasswd sends a key line and returns the server's next
 * line. Settings come from constructor arguments or from child elements of an XML element, and
 * absent optional numbers keep their field defaults. conn() must run before any read or write; it
 * retries until connected, sleeps after a run of failures, and replaces any earlier client and
 * streams.
 */
package com.talrivex.datakeeper.comm;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class Telnet {

    private TelnetClient telnet;

    /**
     * 日志实例
     */
    private static Logger log;

    /**
     * 输入流，接受返回值
     */
    public DataInputStream in;

    /**
     * 向服务器写指令
     */
    private PrintStream out;

    /**
     * 配置Telnet配置信息
     */
    private Element telnetEle = null;

    /**
     * 服务器ip
     */
    private String serverIP = "";

    /**
     * 用户名
     */
    private String user = "";

    /**
     * 密码
     */
    private String password = "";

    /**
     * 超时时间
     */
    private int timeout = 0;

    /**
     * 重连次数
     */
    private int reConnCnt = 0;

    /**
     * 最大重连次数
     */
    private int maxReConnCnt = 3;

    /**
     * 连续重连失败后的睡眠时间（秒）
     */
    private int sleepTime = 300;

    /**
     * 端口号
     */
    private int port = 6008;

    static
    {
        log = Logger.getLogger(Telnet.class.getName());
    }

    /**
     * 根据服务器地址、用户名、密码和端口创建Telnet。
     * 
     * @param ip
     * @param user
     * @param password
     * @param port
     */
    public Telnet(String ip, String user, String password, int port)
    {
        // Timeout, retry limit and sleep time keep their field defaults of 0, 3 and 300.
        serverIP = ip;
        this.user = user;
        this.password = password;
        this.port = port;

    }

    /**
     * getChildTextTrim returns null for a missing child, so absent numeric settings keep their
     * defaults, while a missing serverIP, user or password leaves that field null; a non-numeric
     * value throws NumberFormatException out of the constructor.
     */
    public Telnet(Element telnetEle)
    {
        String tmp = "";
        this.telnetEle = telnetEle;
        this.serverIP = telnetEle.getChildTextTrim("serverIP");
        this.user = telnetEle.getChildTextTrim("user");
        this.password = telnetEle.getChildTextTrim("password");

        if ((tmp = telnetEle.getChildTextTrim("timeout")) != null)
        {
            this.timeout = Integer.parseInt(tmp);
        }
        if ((tmp = telnetEle.getChildTextTrim("maxReConnCnt")) != null)
        {
            this.maxReConnCnt = Integer.parseInt(tmp);
        }
        if ((tmp = telnetEle.getChildTextTrim("sleepTime")) != null)
        {
            this.sleepTime = Integer.parseInt(tmp);
        }
        if ((tmp = telnetEle.getChildTextTrim("port")) != null)
        {
            this.port = Integer.parseInt(tmp);
        }

    }

    /**
     * telnet连接
     */
    public void conn()
    {
        // The loop exits normally only through the return after a successful connect, so an
        // unreachable host keeps the caller here indefinitely.
        while (true)
        {
            try
            {
                // Releases any previous session first; on the first call the streams are still
                // null, and disconnect() swallows the resulting exception.
                this.disconnect();
                telnet = new TelnetClient();
                telnet.connect(serverIP, this.port);
                in = new DataInputStream(telnet.getInputStream());
                out = new PrintStream(telnet.getOutputStream());
                this.reConnCnt = 0;
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // 重新连接
                // 当重连次数等于最大次数时，休眠
                try
                {
                    // With the default limit of 3, failures raise the count to 1, 2 and 3, and the
                    // fourth consecutive failure finds 3, resets it and sleeps sleepTime seconds.
                    // The increment below then makes the next attempt retry 1, so each later sleep
                    // comes after three failures. An interrupt only ends the sleep early.
                    if (this.maxReConnCnt == this.reConnCnt)
                    {
                        this.reConnCnt = 0;
                        log.info("连续" + this.maxReConnCnt + "次Telnet "
                                + this.serverIP + "未成功，睡眠" + this.sleepTime + "秒。");
                        Thread.sleep(this.sleepTime * 1000);
                    }
                }
                catch (InterruptedException iex)
                {
                }

                this.reConnCnt++;
                log
                        .info("开始第" + this.reConnCnt + "次重新Telnet "
                                + this.serverIP + " ...");
            }
        }
    }

    /**
     * 服务器写
     * 
     * @param value
     */
    public void write(String value)
    {
        // Needs a prior conn(); before that the null stream only causes a printed stack trace and
        // nothing is sent.
        try
        {
            out.println(value);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 断开telnet连接
     */
    public void disconnect()
    {
        // Closes the client, then the output and input wrappers; every exception is swallowed so
        // conn() can call this unconditionally.
        try
        {
            if (telnet != null)
            {
                telnet.disconnect();
            }
            out.close();
            in.close();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Blocks until the server sends a full line or closes the stream, which yields null; the log
     * records only whether a reply came, never its text.
     */
    public String readLine(String key) throws Exception
    {
        this.write(key);
        String result = in.readLine();
        log.info("password:" + (result == null ? null : "******"));
        return result;
    }

    /**
     * 获取密码
     * 
     * @param servername
     * @return
     * @throws Exception
     */
    public String getPasswd(String servername) throws Exception
    {
        return this.readLine(servername);
    }

    /**
     * Connects to the host from the first argument, or a built-in default, on port 3701, sends one
     * request line and prints the reply with timestamps.
     */
    public static void main(String[] args) throws Exception
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        System.out.println("启动：" + df.format(new Date()));
        Telnet telnet = new Telnet(args.length > 0 ? args[0] : "192.168.168.2", "", "", 3701);
        telnet.conn();
        System.out.println("连接成功" + df.format(new Date()));

        String result = telnet.readLine("203.0.113.60,5000,develop");
        System.out.println(result);
        System.out.println("程序结束" + df.format(new Date()));
    }
}
