/*
 * Stand-in for the chat server that the applet talks to, not the real one: users, channels with
 * passwords and a queue of lines for each user, kept in memory on the loopback address.
 * Run: java stubs/ChatServer.java [port]   (port 8080 by default); it answers POST /chat.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ChatServer implements HttpHandler {
  Map<String, List<String>> queues = new LinkedHashMap<>();   // user -> lines waiting for the next reply
  Map<String, String> channelOf = new HashMap<>();             // user -> channel
  Map<String, String> keyOf = new HashMap<>();                 // user -> session key
  Map<String, String> passwords = new HashMap<>();             // channel -> password
  Random random = new Random();
  int guests = 0;

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
  }

  static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/chat", new ChatServer());
    server.start();
    return server;
  }

  public void handle(HttpExchange exchange) throws IOException {
    if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/chat")) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      body.write(buffer, 0, n);
    }
    String form = body.toString("UTF-8");
    String data = URLDecoder.decode(form.substring(form.indexOf("q=") + 2, form.indexOf('&')), "UTF-8");
    String reply;
    synchronized (this) {
      reply = answer(data.replace('\f', '\\').split("\n", 3));
    }
    byte[] bytes = reply.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

 /*
  * head: the request id line, the type, and the rest of the request
  */
  String answer(String[] head) {
    String type = head[1];
    String[] f = head[2].split("\n", type.equals("3") ? 5 : 4);
    int u = type.equals("3") ? 2 : 1;
    String user = f[u], key = f[u + 1], message = f[u + 2];
    List<String> lines = new ArrayList<>();
    if (user.equals("")) {
      user = "guest" + (++guests);
      queues.put(user, new ArrayList<String>());
      lines.add("g" + user);
    } else if (!queues.containsKey(user)) {
      return "expired\n" + head[0] + "\n#\n";
    }
    boolean member = f[0].equals(channelOf.get(user)) && key.equals(keyOf.get(user));
    if (type.equals("3")) {
      String password = passwords.get(f[0]);
      if (f[0].equals("")) {
        lines.add("cEnter a channel name.");
      } else if (password != null && !password.equals(f[1])) {
        lines.add("cWrong password for this channel.");
      } else {
        leave(user, lines);
        passwords.put(f[0], f[1]);
        for (String other : members(f[0])) {
          queues.get(other).add("h" + user);
        }
        channelOf.put(user, f[0]);
        keyOf.put(user, Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        lines.add("i" + keyOf.get(user));
        lines.add("aWelcome to " + f[0]);
        for (String other : members(f[0])) {
          lines.add("e" + other);
        }
      }
    } else if (type.equals("4")) {
      if (member) {
        for (String other : members(f[0])) {
          queues.get(other).add("d" + user + ": " + message);
        }
      }
      lines.add("k");
    } else if (type.equals("9")) {
      if (member) {
        leave(user, lines);
      }
      lines.add("u");
    }
    StringBuilder reply = new StringBuilder(head[0]).append('\n');
    List<String> queue = queues.get(user);
    queue.addAll(lines);
    for (String line : queue) {
      reply.append(line.replace('\\', '\f')).append('\n');
    }
    queue.clear();
    return reply.append("#\n").toString();
  }

  List<String> members(String channel) {
    List<String> members = new ArrayList<>();
    for (String user : queues.keySet()) {
      if (channel.equals(channelOf.get(user))) {
        members.add(user);
      }
    }
    return members;
  }

  // Takes the user out of its channel: lines gets l for every member, the others are told f.
  void leave(String user, List<String> lines) {
    String channel = channelOf.remove(user);
    keyOf.remove(user);
    if (channel == null) {
      return;
    }
    lines.add("l" + user);
    for (String other : members(channel)) {
      lines.add("l" + other);
      queues.get(other).add("f" + user);
    }
    if (members(channel).isEmpty()) {
      passwords.remove(channel);
    }
  }
}
