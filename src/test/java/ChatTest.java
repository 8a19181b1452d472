/*
 * Runs each behaviour of Chat in AppletHost windows against one ChatServer, started on a free
 * loopback port for the whole class; some error tests bring up their own servers or dead
 * addresses. Helpers drive the applet by dispatching synthetic AWT events to its components and
 * read the results from its fields, so the windows must be able to open. Because the applet polls
 * on a worker thread, checks retry through waitFor, or through until, which also polls from the
 * test thread so queued lines arrive sooner. closeHosts stops every applet after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Each job of the applet, run in its host stand-in against the chat server stand-in.
 */
public class ChatTest {
  static HttpServer server;
  static String url;
  /**
   * Every host a test opens goes here, so closeHosts can shut them all down even when an assertion
   * fails.
   */
  List<AppletHost> hosts = new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system choose a free port, and url is built from the port actually bound.
    server = ChatServer.start(0);
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @After
  public void closeHosts() {
    for (AppletHost host : hosts) {
      host.chat.stop();
      host.frame.dispose();
    }
  }

  Chat open(String codeBase, String... parameters) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList(parameters));
    // AppletHost.open expects the code base first, followed by name=value parameters.
    args.add(0, codeBase);
    AppletHost host = AppletHost.open(args.toArray(new String[0]));
    hosts.add(host);
    return host.chat;
  }

  // Opens an applet on the server and waits for the user id that its worker's first poll brings.
  Chat started(String... parameters) throws Exception {
    Chat chat = open(url, parameters);
    waitFor(() -> !chat.userId.equals(""));
    return chat;
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Up to 100 tries, 50 ms apart, about five seconds in all. The final assertion fails the test
    // if the condition never came true, instead of letting it pass silently.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  // Polls the server at once, as the worker does, until the condition holds.
  static void until(Chat chat, BooleanSupplier condition) throws Exception {
    waitFor(() -> {
      if (!condition.getAsBoolean()) {
        // Polls only while the condition is still false, then checks again.
        chat.sendRequest("", Chat.REQUEST_POLL, chat.sessionToken);
      }
      return condition.getAsBoolean();
    });
  }

  static void enter(Component field) {
    // An ActionEvent dispatched to a TextField or Button reaches its action listeners, as pressing
    // Enter or clicking would.
    field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, ""));
  }

  static void join(Chat chat, String name, String password) {
    chat.dialogPanel.channelField.setText(name);
    chat.dialogPanel.passwordField.setText(password);
    // Reaches Config.actionPerformed through the channel field; the tests call it without opening
    // the dialog first.
    enter(chat.dialogPanel.channelField);
  }

  static void mouse(Component c, int id, int x, int y) {
    // Click count 1 and no modifiers. The event goes straight to the component's own processing,
    // so no window needs focus.
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false));
  }

  static void key(Component c, int keyCode) {
    // Only KEY_PRESSED is sent, with no key character, so handlers see the key code alone.
    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  static String stdout(Runnable r) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The stream flushes automatically, so everything printed inside r lands in the buffer. The
    // finally block puts the old stream back even if r throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      r.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  // An address on this machine where nothing listens.
  static String nowhere() throws Exception {
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // Closing at once frees the port the system picked, so requests to it are refused.
    socket.close();
    return "http://127.0.0.1:" + socket.getLocalPort() + "/";
  }

  static List<String> users(Chat chat) {
    // Entries carry a leading space before the user id, as the assertions below expect.
    return Arrays.asList(chat.userList.getItems());
  }

  @Test
  public void startLaysOutTheWindowAndGetsAUserId() throws Exception {
    Chat chat = started();
    // Checks the four regions of the main container's BorderLayout and the default labels. The
    // prompt button must be wider than its label text alone, and input must stay disabled until a
    // channel is open.
    Container main = (Container) chat.getComponent(0);
    BorderLayout layout = (BorderLayout) main.getLayout();
    assertEquals(chat.canvasPanel, layout.getLayoutComponent(BorderLayout.NORTH));
    assertEquals(chat.topPanel, layout.getLayoutComponent(BorderLayout.EAST));
    assertEquals(chat.transcript, layout.getLayoutComponent(BorderLayout.CENTER));
    assertEquals(chat.inputPanel, layout.getLayoutComponent(BorderLayout.SOUTH));
    assertEquals("Open channel", chat.promptButton.label);
    assertEquals("Users", chat.statusLabel.getText());
    assertEquals("About", chat.topicCanvas.label);
    assertTrue(chat.promptButton.getWidth() > chat.promptButton.getFontMetrics(chat.promptButton.getFont()).stringWidth("Open channel"));
    assertFalse(chat.inputField.isEnabled());
    assertTrue(chat.userId.startsWith("guest"));
  }

  @Test
  public void openChannelAndTheServersRefusals() throws Exception {
    Chat a = started();
    // Clicking the prompt button outside a channel shows the dialog. A successful join hides it,
    // puts the channel in the topic bar title and the transcript, swaps the button label and
    // enables input.
    mouse(a.promptButton, MouseEvent.MOUSE_CLICKED, 5, 5);
    assertTrue(a.channelDialog.isShowing());
    join(a, "lobby", "pw");
    assertEquals("lobby", a.channel);
    assertFalse(a.channelDialog.isShowing());
    assertTrue(a.topicCanvas.title.contains("lobby"));
    assertTrue(a.transcript.getText().endsWith("\n" + a.topicCanvas.title));
    assertEquals(a.defaultValues[3], a.promptButton.label);
    assertTrue(a.inputField.isEnabled());
    assertEquals(Arrays.asList(" " + a.userId), users(a));

    // A second applet is refused twice, first for a wrong password and then for a name of spaces
    // that trims to empty. The two status texts differ, and b stays out of any channel.
    Chat b = started();
    join(b, "lobby", "wrong");
    String wrongPassword = b.dialogPanel.statusLabel.getText();
    join(b, " ", "pw");
    String emptyName = b.dialogPanel.statusLabel.getText();
    assertFalse(wrongPassword.equals(""));
    assertFalse(emptyName.equals("") || emptyName.equals(wrongPassword));
    assertEquals("", b.channel);
    assertFalse(b.inputField.isEnabled());
  }

  @Test
  public void messagesReachEveryoneInTheChannel() throws Exception {
    Chat a = started();
    Chat b = started();
    join(a, "den", "pw");
    join(b, "den", "pw");
    List<String> both = Arrays.asList(" " + a.userId, " " + b.userId);
    // until polls from a, since b's join only reaches a in a later reply. The join line is b's id
    // followed by defaultValues[0].
    until(a, () -> a.transcript.getText().contains(b.userId + " " + a.defaultValues[0]));
    assertEquals(both, users(a));
    assertEquals(both, users(b));

    a.inputField.setText("   ");
    enter(a.inputField);
    // A message of only spaces is not sent, so pendingMessage stays empty.
    assertEquals("", a.pendingMessage);
    a.inputField.setText(" back\\slash ");
    enter(a.inputField);
    // The expected line shows the surrounding spaces gone and the backslash intact after the trip
    // through the server.
    String line = a.userId + ": back\\slash";
    until(b, () -> b.transcript.getText().contains(line));
    until(a, () -> a.transcript.getText().contains(line));

    hosts.get(1).chat.stop();
    // Once b's applet stops, a shows b's id followed by defaultValues[1] and drops b from the
    // list.
    until(a, () -> a.transcript.getText().contains(b.userId + " " + a.defaultValues[1]));
    assertEquals(Arrays.asList(" " + a.userId), users(a));
  }

  @Test
  public void closeChannel() throws Exception {
    Chat a = started();
    join(a, "attic", "pw");
    mouse(a.promptButton, MouseEvent.MOUSE_CLICKED, 5, 5);
    // Clicking the prompt button inside a channel closes it: the transcript ends with the channel
    // name, the button takes defaultValues[2], input is disabled and the list is emptied.
    assertEquals("", a.channel);
    assertTrue(a.transcript.getText().endsWith("\nattic"));
    assertEquals(a.defaultValues[2], a.promptButton.label);
    assertFalse(a.inputField.isEnabled());
    assertEquals(0, a.userList.getItemCount());
  }

  @Test
  public void aboutLinkShowsTheMailDocument() throws Exception {
    Chat chat = started();
    ChatLinkButton bar = chat.topicCanvas;
    // Waits until labelX is positive, so the moves below land on the label and open the About
    // dialog.
    waitFor(() -> bar.labelX > 0);
    mouse(bar, MouseEvent.MOUSE_MOVED, bar.labelX + 5, 10);
    mouse(bar, MouseEvent.MOUSE_RELEASED, bar.labelX + 5, 10);
    // linkWidth stays 0 until KeyPanel first paints, so this waits for the About dialog to be
    // drawn.
    waitFor(() -> chat.aboutPanel.linkWidth > 0);
    mouse(bar, MouseEvent.MOUSE_EXITED, 0, 0);
    // Point 55, 78 lies on the link, which KeyPanel draws from x 50 at baseline 82.
    mouse(chat.aboutPanel, MouseEvent.MOUSE_MOVED, 55, 78);
    assertEquals(Cursor.HAND_CURSOR, chat.aboutDialog.getCursor().getType());
    String out = stdout(() -> mouse(chat.aboutPanel, MouseEvent.MOUSE_RELEASED, 55, 78));
    // AppletHost's showDocument prints the URL and target, so the mail link is read from standard
    // output; its body is the code base.
    assertTrue(out.contains("mailto:?body=" + url + " _blank"));
    key(chat.aboutPanel, KeyEvent.VK_ESCAPE);
    assertFalse(chat.aboutDialog.isShowing());
  }

  @Test
  public void protocolLogFromTheDebugParameterOrTypedOnTheTopicBar() throws Exception {
    Chat debug = started("debug=1");
    // With debug=1, a poll's log shows the user id on a line of its own; without that parameter
    // nothing is printed.
    assertTrue(stdout(() -> debug.sendRequest("", Chat.REQUEST_POLL, debug.sessionToken)).contains("\n" + debug.userId + "\n"));

    Chat chat = started();
    assertEquals("", stdout(() -> chat.sendRequest("", Chat.REQUEST_POLL, chat.sessionToken)));
    String out = stdout(() -> {
      // Typing the key codes of d, e, b, u, g on the topic bar turns the log on. The output then
      // holds a g line with the user id.
      for (int k : new int[] {KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_B, KeyEvent.VK_U, KeyEvent.VK_G}) {
        key(chat.topicCanvas, k);
      }
    });
    assertTrue(out.contains("\ng" + chat.userId));
  }

  @Test
  public void parametersSetColoursAndLabels() throws Exception {
    // Uses open, not started, so the parameters are checked without waiting for a first poll.
    Chat chat = open(url, "bgcolor=#ffffcc", "users=Online");
    assertEquals(new Color(0xffffcc), chat.getBackground());
    assertEquals("Online", chat.statusLabel.getText());
  }

  // Error paths

  @Test
  public void noServerAtStart() throws Exception {
    String nowhere = nowhere();
    Chat chat = open(nowhere);
    // With no server, the transcript names the unreachable address and turns red.
    waitFor(() -> chat.transcript.getText().contains(nowhere));
    assertEquals(Color.red, chat.transcript.getForeground());
  }

  @Test
  public void connectionLostThenRestored() throws Exception {
    Chat chat = started();
    URL serverUrl = chat.serverUrl;
    // Pointing serverUrl at a closed port makes the send fail at once and set hasError. After it
    // is restored, polling clears the error and adds text, and the applet is not finished.
    chat.serverUrl = new URL(nowhere());
    chat.sendRequest("hello", Chat.REQUEST_USER_CHAT, chat.sessionToken);
    assertTrue(chat.hasError);
    String lost = chat.transcript.getText();
    chat.serverUrl = serverUrl;
    until(chat, () -> !chat.hasError);
    assertTrue(chat.transcript.getText().length() > lost.length());
    assertFalse(chat.finished);
  }

  @Test
  public void expiredAfterTheServerRestarts() throws Exception {
    HttpServer restarting = ChatServer.start(0);
    try {
      Chat chat = open("http://127.0.0.1:" + restarting.getAddress().getPort() + "/");
      waitFor(() -> !chat.userId.equals(""));
      restarting.removeContext("/chat");
      // A fresh ChatServer on the same context forgets the user, so the next poll is answered as
      // expired and the applet finishes.
      restarting.createContext("/chat", new ChatServer());
      chat.sendRequest("", Chat.REQUEST_POLL, chat.sessionToken);
      assertTrue(chat.finished);
    } finally {
      restarting.stop(0);
    }
  }

  @Test
  public void refusalStopsTheApplet() throws Exception {
    Chat chat = started();
    // An n line ends the applet and shows its text, and later requests return false.
    chat.handleCommand("nroom is full", Chat.REQUEST_POLL);
    assertTrue(chat.finished);
    assertTrue(chat.transcript.getText().contains("room is full"));
    assertFalse(chat.sendRequest("", Chat.REQUEST_POLL, chat.sessionToken));
  }

  @Test
  public void pageInsteadOfTheServer() throws Exception {
    HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Every path answers with an HTML page, so the reply is not the chat protocol.
    page.createContext("/", exchange -> {
      byte[] html = "<html><body>A page</body></html>\n".getBytes();
      exchange.sendResponseHeaders(200, html.length);
      exchange.getResponseBody().write(html);
      exchange.close();
    });
    page.start();
    try {
      String pageUrl = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
      Chat chat = open(pageUrl);
      // Either flag ends the wait. Unlike a missing server, the applet must finish with a red
      // transcript but without hasError and without naming the address.
      waitFor(() -> chat.firstRequestDone || chat.hasError);
      assertTrue(chat.finished);
      assertEquals(Color.red, chat.transcript.getForeground());
      assertFalse(chat.hasError || chat.transcript.getText().contains(pageUrl));
    } finally {
      page.stop(0);
    }
  }

  @Test
  public void inputLineIsCappedAt200Characters() throws Exception {
    Chat chat = started();
    char[] text = new char[250];
    Arrays.fill(text, 'x');
    chat.inputField.setText(new String(text));
    // 250 characters are cut to 200; waitFor allows the cut to happen after setText returns.
    waitFor(() -> chat.inputField.getText().length() == 200);
  }

  @Test
  public void fileCodeBaseNeitherPollsNorOpensChannels() throws Exception {
    Chat chat = open("file:/tmp/");
    // A file: code base starts no worker, disables the prompt button and leaves a notice in the
    // transcript; clicking the button then shows no dialog.
    assertNull(chat.workerThread);
    assertFalse(chat.promptButton.isEnabled());
    assertFalse(chat.transcript.getText().trim().equals(""));
    mouse(chat.promptButton, MouseEvent.MOUSE_CLICKED, 5, 5);
    assertFalse(chat.channelDialog.isShowing());
  }

  @Test
  public void gradientRulesOfTheTopicBar() {
    int[] rows = GradientMaker.createGradient(2, 4, 2.0, 0x000000, 0xffc864, true);
    assertEquals(8, rows.length);
    // The first two pixels share row 0, where f is 0, so both equal the start colour. Row 3, with
    // f 0.375, gives 0xff9f7d3f.
    assertEquals(0xffffc864, rows[0]);
    assertEquals(rows[0], rows[1]);
    assertEquals(0xff9f7d3f, rows[7]);
    int[] columns = GradientMaker.createGradient(4, 2, 1.0, 0xffffff, 0x000000, false);
    assertEquals(0xff000000, columns[0]);
    assertEquals(columns[3], columns[7]);
    // Column 3 with darkness 1 has f 0.75, and 255 * 0.75 = 191.25 rounds to 0xbf in each channel.
    // A horizontal gradient repeats on every row.
    assertEquals(0xffbfbfbf, columns[3]);
    assertEquals(0xffc0ff18, GradientMaker.brighten(0x80ff10, 1.5F));
  }
}
