/*
 * Stand-in for a browser's applet plug-in, not a browser: opens the applet in a window, with an
 * AppletStub and an AppletContext that do only what the applet asks of its host.
 * Run: java -cp target/classes stubs/AppletHost.java <code base URL> [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
  URL base;
  Map<String, String> parameters = new HashMap<>();
  Frame frame = new Frame("Chat");
  Chat chat = new Chat();

  public static void main(String[] args) throws Exception {
    final AppletHost host = open(args);
    host.frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        host.chat.stop();
        host.chat.destroy();
        System.exit(0);
      }
    });
  }

 /*
  * args: the code base (also the document base), then name=value parameters
  */
  static AppletHost open(String... args) throws Exception {
    AppletHost host = new AppletHost();
    host.base = new URL(args[0]);
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      host.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    host.chat.setStub(host);
    host.frame.add(host.chat);
    host.frame.setSize(520, 360);
    host.frame.setVisible(true);
    host.chat.init();
    host.chat.start();
    host.frame.validate();
    return host;
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return parameters.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  /**
   * Prints the URL and target to standard output, where a browser's AppletContext would open the
   * document in that target instead.
   */
  public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
  /**
   * Ignored in this stub; a browser would show the text in its status bar.
   */
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
