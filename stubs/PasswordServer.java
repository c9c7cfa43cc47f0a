/*
 * 在线密码服务器的替身（stand-in），不是真正的在线服务器。
 * 用法: java stubs/PasswordServer.java PORT FILE
 * 在 127.0.0.1:PORT 上监听；每个连接上逐行读取键 ip,port,username，
 * 每次请求都重新读取数据文件 FILE（每行一条记录 ip,port,username,password），
 * 回答该键的整条记录；不认识的键回答空行。
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PasswordServer
{

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("PasswordServer listening on 127.0.0.1:" + server.getLocalPort());
        while (true)
        {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, file)).start();
        }
    }

    private static void serve(Socket socket, Path file)
    {
        try (socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String key;
            while ((key = in.readLine()) != null)
            {
                String answer = lookup(file, key.trim());
                out.write((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String lookup(Path file, String key) throws Exception
    {
        for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1))
        {
            line = line.trim();
            if (line.startsWith(key + ",") && line.split(",").length == 4)
            {
                return line;
            }
        }
        return "";
    }
}
