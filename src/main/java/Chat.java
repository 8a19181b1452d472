/*
 * Runs a polling chat client inside an applet. init reads parameters and colours, builds the AWT
 * layout and starts a worker thread whose run loop calls sendRequest. sendRequest frames each
 * request with the channel, user id and session key, postRequest posts it over HTTP and returns
 * the reply lines, and handleCommand applies each line to the shared UI and session state:
 * channel, userId, sessionKey, pendingMessage and verbose. User input reaches the worker only
 * through pendingMessage, which stays set until the server answers with a reset command, and the
 * finished flag stops all further requests once an error or stop() is seen.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Acts as its own listener for the input field, prompt button, dialogs and key events, so each
 * handler first checks the event source.
 */
public class Chat extends Applet implements Runnable, ActionListener, WindowListener, TextListener, KeyListener { 
  
  /**
   * Read-only message log; appendMessage adds each line after a newline, and sendRequest moves the
   * caret to the end after each batch of reply lines.
   */
  TextArea transcript = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
  /**
   * Shows each name in joinedNames prefixed by one space, so removal in handleCommand must build
   * the same prefixed string.
   */
  List userList;
  Panel topPanel = new Panel();       // Holds the prompt button, the status label and the user list.
  Panel promptPanel = new Panel();    
  Panel inputPanel = new Panel();
  Panel canvasPanel = new Panel();
  StatusLabel statusLabel;
  GradientMaker promptButton;
  TextField inputField = new TextField();   
  String spareText = "";
  /**
   * Name of the open channel; empty means none is open, which makes the prompt button show the
   * connect dialog and sendRequest send an empty room field.
   */
  String channel = "";
  String extraText = "";
  /**
   * Set from server commands g and i and sent with every request; sessionKey is cleared again when
   * the channel closes.
   */
  String userId = "", sessionKey = "";
  Color backgroundColor = Color.lightGray, foregroundColor = Color.black;
  URL serverUrl;
  int sessionToken, counter = 0;        // sessionToken is checked in postRequest before its results are returned.
  long lastPollTime = 0;                // Time of the last poll; the worker thread polls again after five seconds.
  Thread workerThread;                  // Polls the server and sends pending messages.
  /**
   * Serves only as the owner of both dialogs.
   */
  Frame hostFrame = new Frame(decodeString("}}G["));
  Dialog channelDialog, aboutDialog;
  Config dialogPanel;
  String pendingMessage = "";         // Message waiting to be sent
  Hashtable joinedNames = new Hashtable();            // Names of users in the room
  ChatLinkButton topicCanvas;         
  KeyPanel aboutPanel;
  
  // Parameter names
  String[] paramNames = {
    decodeString("TzOAxZ"), decodeString("Rp@["), decodeString("QeCA"), decodeString("]yI\\x"),
    decodeString("]}GAs[y"), decodeString("NtU\\jQgB"), decodeString("]zHAx]a"), decodeString("_wIZi"), 
    decodeString("R|HD"), decodeString("KfC]n")
  };
  
  // Parameter defaults if not passed in
  String[] defaultValues = {
    decodeString("VtU\017wQ|HJy"), decodeString("VtU\017q[sR"), decodeString("qeCA=]}GAs[y"), 
    decodeString("}yI\\x\036vNNsPpJ"), decodeString("}}GAs[y\034"), decodeString("ntU\\jQgB\025"),
    decodeString("}zHAx]a"), decodeString("}}G[=I|RG=QaNJo\036cO\\tJzT\\"), 
    decodeString("jpJC=_5@]t[{B"), decodeString("kfC]n")
  };

  // Last five key codes typed on the topic canvas, newest first.
  char[] keyBuffer = {'0', '0', '0', '0', '0'};
  
  // Set by the server; polls are then sent with request type 2.
  boolean verbose = false;
 
  // Assist for autoscroll to bottom of messages 
  boolean needsScroll, gotResponse = false, firstRequestDone = false, hasError = false;

  // Identify each request with a unique number.
  int requestCounter = 5;
  
  // Prints protocol log lines to the Java console if true.
  // Otherwise they are kept in logBuffer.
  boolean printToConsole = false;

  // Recent protocol log lines, printed once console logging is switched on.
  String logBuffer = "";                 

  // Stops the worker thread and further requests.
  volatile boolean finished = false;

  /**
   * Request types written as the first field of each request; types 1, 2 and 4 also restart the
   * poll timer in sendRequest.
   */
  static final int REQUEST_POLL = 1;
  static final int REQUEST_VERBOSE_POLL = 2;
  static final int REQUEST_OPEN_CHANNEL = 3;
  static final int REQUEST_USER_CHAT = 4;
  static final int REQUEST_BYE = 9;
  /**
   * Indexes into the two-label array in setPromptMode.
   */
  public static final int PROMPT_OPEN_CHANNEL = 0;
  public static final int PROMPT_CLOSE_CHANNEL = 1;

  public String getAppletInfo() {
    return decodeString("}}G[=\017;\026"); 
  }
 
 /*
  * Sets up data and layout
  */  
  public void init() {
    // Any value for this parameter turns console logging on from the start.
    if (getParameter(decodeString("ZpDZz")) != null) {
      printToConsole = true;
    }

    // Overrides defaults by position, so parameter i replaces defaultValues[i]; absent parameters
    // keep the built-in value.
    int paramNum = paramNames.length;
    for (int i = 0; i < paramNum; i++) {
      String p = getParameter(paramNames[i]);
      if (p != null) {
        defaultValues[i] = p;
      }
    }

    // Index 9 holds the status text; indexes 2 and 3 are the prompt labels, and 0 and 1 the join
    // and leave suffixes used by handleCommand.
    statusLabel = new StatusLabel(defaultValues[9]);
    // Random token kept on the instance and passed with each request; postRequest discards a reply
    // whose token differs from this field.
    sessionToken = (new Random()).nextInt();
    // If the URL cannot be built, serverUrl stays null and the first postRequest throws, which
    // sendRequest reports as a connection error.
    try {
      serverUrl = new URL(
        getCodeBase().toString() + decodeString("]}G[")
      );
    } catch (Exception e) {}

    // A missing parameter makes getParameter return null and the call throw, so any missing or
    // malformed colour keeps the default; for example "#FF0000" becomes "FF0000" after the '#' is
    // blanked and trimmed, and parses to pure red.
    try {
      foregroundColor = new Color(Integer.parseInt(
          getParameter(decodeString("XrE@qQg")).replace('#', ' ').trim(), 16)
      ); 
    } catch (Exception e) {}
    
    try {
      backgroundColor = new Color(Integer.parseInt(getParameter(decodeString("\\rE@qQg")).replace('#',
        ' ').trim(), 16));
    } catch (Exception e) {}
    // Must come after the colours are parsed, because the layout reads backgroundColor and
    // foregroundColor.
    buildLayout();

    // Only start polling when the code base does not contain the marker string.
    if (getCodeBase().toString().toLowerCase().indexOf(decodeString("X|JJ'")) < 0) {
      // lastPollTime starts at zero, so the worker's first pass sends a poll at once.
      workerThread = new Thread(this);
      workerThread.start();
      promptButton.requestFocus();
    } else {
      // Without a worker thread nothing is ever sent, so the prompt button is disabled.
      appendMessage(decodeString("qeCA=J}O\\=NtAJ=XgIB=WaU\017j[w\006\\xLcC]=Jz\006Lu_a\010"));
      promptButton.setEnabled(false);
    }
  }
  
  /**
   * Each time the connect dialog gains focus the password field is cleared and focus moves to the
   * channel field.
   */
  public void windowActivated(WindowEvent e) {
    if (e.getComponent() == channelDialog) {
      dialogPanel.passwordField.setText("");
      dialogPanel.channelField.requestFocus();
    }
  }
  
  public void windowClosed(WindowEvent e) {}
  
  public void windowClosing(WindowEvent e) {
    Component c = e.getComponent();
    if (c == channelDialog) {
      channelDialog.dispose();
    } else if (c == aboutDialog) {
      aboutDialog.dispose();
    }
  }
  
  /**
   * Dialogs close as soon as they lose focus, not only on an explicit close.
   */
  public void windowDeactivated(WindowEvent e) {
    Component c = e.getComponent();
    if (c == channelDialog) {
      channelDialog.dispose();
    } else if (c == aboutDialog) {
      aboutDialog.dispose();
    } 
  }

  public void windowDeiconified(WindowEvent e) {}
  
  public void windowIconified(WindowEvent e) {}

  public void windowOpened(WindowEvent e) {}

  public void keyTyped(KeyEvent e) {}

  public void keyPressed(KeyEvent e) {
    // KeyListener added to main panels, channelDialog and aboutDialog
    int keyCode = e.getKeyCode();

    /* Typing the secret key sequence on the topic canvas switches logging to the console. */
    if (topicCanvas == e.getSource() && !printToConsole) {
      for (int i = keyBuffer.length - 1; i > 0; i--) {
        keyBuffer[i] = keyBuffer[i - 1];
      }
      // The key code is stored rather than the typed character, so the sequence is matched on key
      // codes.
      keyBuffer[0] = (char) keyCode;
      if (String.copyValueOf(keyBuffer).equals(decodeString("y@djY"))) {
        printToConsole = true;
        System.out.print(logBuffer);
      }
    }

    switch (keyCode) {
      // Escape closes both dialogs, whichever registered component received the key.
      case KeyEvent.VK_ESCAPE:
        aboutDialog.dispose();
        channelDialog.dispose();
        break;
      default:
        break;
    }
  }

  public void keyReleased(KeyEvent e) {}

  /**
   * Builds both dialogs and the main panel; it reads statusLabel and the colours, so init must set
   * them first.
   */
  void buildLayout() {
        // Assigning layout data for chat window.
        setBackground(backgroundColor);
        setForeground(foregroundColor);
        setLayout(new BorderLayout());
        Container mainPanel = new Panel( new BorderLayout() ); // Object the info panel and chat window are placed upon.
        
        /* Dialog holding the key panel */
        aboutPanel = new KeyPanel(this);
        aboutPanel.addKeyListener(this);
        aboutDialog = new Dialog(hostFrame, decodeString("\177wIZi"));
        aboutDialog.setBackground(Color.white);
        aboutDialog.addWindowListener(this);
        // The about dialog is white, while the connect dialog takes the applet colours.
        aboutDialog.add(aboutPanel, decodeString("}pH[xL"));
        aboutDialog.pack();
        aboutDialog.addKeyListener(this);
        aboutDialog.setResizable(false);

        /* Channel connect dialog, shown when the prompt button is pressed while no channel is open. */
        dialogPanel = new Config(this);
        channelDialog = new Dialog( hostFrame, defaultValues[2] );
        channelDialog.setBackground(backgroundColor);
        channelDialog.setForeground(foregroundColor);
        channelDialog.addWindowListener(this);
        channelDialog.add(dialogPanel, decodeString("}pH[xL"));
        channelDialog.pack();
        channelDialog.addKeyListener(this);
        channelDialog.setResizable(false);
        
        canvasPanel.setLayout(new BorderLayout());
        topicCanvas = new ChatLinkButton(this);
        topicCanvas.addKeyListener(this);
        canvasPanel.add(topicCanvas, decodeString("}pH[xL"));
        mainPanel.add(canvasPanel, decodeString("pzT[u"));
        
        Container statusPanel = new Panel();
        statusPanel.setLayout(new BorderLayout());
        
        // Create input label...
        promptButton = new GradientMaker(
            defaultValues[2], getBackground()
        );
        promptButton.setListener(this);
        promptPanel.add(promptButton); 
            
        topPanel.setLayout(new BorderLayout());
        topPanel.add(promptPanel, decodeString("pzT[u"));
        topPanel.add(statusPanel, decodeString("}pH[xL"));

        // add element to show usernames added/removed
        userList = new List();
        userList.setBackground(Color.white);
        userList.setForeground(foregroundColor);

        // Place status and user list panels.
        statusPanel.add( statusLabel, decodeString("pzT[u") );
        statusPanel.add( userList, decodeString("}pH[xL") );
        
        mainPanel.add(topPanel, decodeString("{tU["));
        mainPanel.add(transcript, decodeString("}pH[xL"));
        
        transcript.setEditable(false);
        transcript.setBackground(Color.white);

        // Where the user will type input in the chatbox.
        inputPanel.setLayout(new BorderLayout());
        inputPanel.add(inputField, decodeString("}pH[xL"));
        inputField.addActionListener(this);
        inputField.addTextListener(this);
        // Input stays disabled until setPromptMode enables it once a channel opens.
        inputField.setEnabled(false);
        inputField.setBackground(Color.white);
        
        mainPanel.add(inputPanel, decodeString("mzS[u"));
        add(mainPanel, decodeString("}pH[xL"));
        if (Config.flags != 0) {
          toggled = !toggled;
        }
  }
  
 /*
  * Sends pending requests to the server
  */
  public void run() {
    // Each pass sends at most one chat message and at most one poll, then sleeps 100 ms; because
    // only server command k clears pendingMessage, an unacknowledged message is sent again on
    // every pass while hasError is false.
    while (!finished) {
      if (!pendingMessage.equals("") && !hasError) {
        sendRequest(pendingMessage, REQUEST_USER_CHAT, sessionToken);
      }
      
      // Poll the server every five seconds.
      if (System.currentTimeMillis() - lastPollTime > 5000) {
        int type = REQUEST_POLL;
        if (verbose) {
          type = REQUEST_VERBOSE_POLL;
        }
        // Checked again because the chat send above may have set finished.
        if (!finished) {
          sendRequest("", type, sessionToken);
        }
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {}
    }
  }

  /**
   * mode must be 0 or 1; any other value indexes past the two labels and throws.
   */
  public void setPromptMode(int mode) {
    String[] promptLabels = { defaultValues[2], defaultValues[3] };
    promptButton.setLabelText(promptLabels[mode]);
    promptButton.invalidate();
    validate();
    // Every mode change resets the cursor and clears the input; mode 0 leaves input disabled, mode
    // 1 enables it.
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    inputField.setText("");
    boolean enabled = true;
    if (mode == PROMPT_OPEN_CHANNEL) {
      enabled = false;
    }
    inputField.setEnabled(enabled);
    topicCanvas.repaint();
  }
  
  /*
  * Respond to button inputs (Enter inputField and/or promptButton)
  */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == inputField) {
      // Only one message may be pending, so Enter is ignored until the server clears it.
      if (!pendingMessage.equals("")) {
        return;
      }
      // If the formatted text is empty, nothing is queued and the field keeps its text.
      String s = dialogPanel.formatMessage(inputField.getText());
      if (s.length() > 0) {
        pendingMessage = s;
        inputField.setText("");
      }
    } else if (source == promptButton) {
      if (channel.equals("")) {
        // Offsets the dialog from the applet centre; for example, an applet at (100, 100) sized
        // 600 by 400 places it at (250, 225).
        channelDialog.setLocation(
          getLocationOnScreen().x + getBounds().width / 2 - 150,
          getLocationOnScreen().y + getBounds().height / 2 - 75
        );
        channelDialog.setSize(300, 160);
        channelDialog.show();
      } else if (!dialogPanel.closing) {
        dialogPanel.close();
      }
    }
  }

  
  public void textValueChanged(TextEvent e) {
    // Caps the field at 200 characters and keeps the caret within them; setText fires this
    // listener again, but the text is then short enough to leave alone.
    int pos = inputField.getCaretPosition();
    if (pos > 200) {
      pos = 200;
    }
    String s = inputField.getText();
    if (s.length() > 200) {
      inputField.setText(s.substring(0, 200));
      inputField.setCaretPosition(pos);
    }
  }

  /**
   * Sets needsScroll so the next completed sendRequest scrolls the transcript to its end.
   */
  void appendMessage(String msg) {
    transcript.append("\n" + msg);
    needsScroll = true;
  }

 /*
  * Handles commands sent by server
  */
  void handleCommand(String command, int type) {
    // The first character selects the command and the rest is its argument; an empty command
    // throws, which sendRequest catches for that line alone.
    char commandChar = command.charAt(0);
    String arg = command.substring(1);

    switch (commandChar) {
      case 'a': // ROOM_OPEN_SUCCESS
        channel = dialogPanel.channelName;
        topicCanvas.title = arg;
        dialogPanel.roomOpened();
        channelDialog.dispose();
        setPromptMode(PROMPT_CLOSE_CHANNEL);
        inputField.requestFocus();
        // Re-enters as a message command so the open reply's argument also appears in the
        // transcript.
        handleCommand("d" + arg, type);
        break;
      case 'c':
        dialogPanel.setStatus(arg);
        break;
      case 'd': // MESSAGE
        appendMessage(arg);
        break;
      case 'h': // USER_JOINED, announced
        // A blank suffix parameter suppresses the announcement; either way control falls through
        // to add the user.
        if (!defaultValues[0].trim().equals("")) {
          appendMessage(arg + decodeString("\036") + defaultValues[0]);
        }
      case 'e': // USER_JOINED
        if (!arg.equals("")) { 
        // Duplicate join lines are ignored, so each name appears once in the list.
        if (!joinedNames.containsKey(arg)) {
            joinedNames.put(arg, "");
            userList.addItem(" " + arg);
          }
        }
        break;
      case 'f': // USER_LEFT
        // Falls through to the hidden-leave case, so the user is removed whether or not the
        // departure is announced.
        if (!defaultValues[1].trim().equals("")) {
          appendMessage(arg + decodeString("\036") + defaultValues[1]);
        }
      case 'l': // HIDDEN_USER_LEFT
        joinedNames.remove(arg);
        // List.remove throws when the item is absent, and that is ignored, so a leave for an
        // unknown name changes nothing.
        try {
          userList.remove((new StringBuffer(" ")).append(arg).toString());
        } catch (Exception e) {
        }
        break;
      case 'g': // USER_ID 
        userId = arg;
        break;
      case 'i': // SESSION_KEY
        sessionKey = arg;
        break;
      case 'u': // ROOM_CLOSE_SUCCESS
        // Shows the closed channel's name as a message before clearing it.
        handleCommand("d" + channel, REQUEST_POLL);
        channel = "";
        sessionKey = "";
        setPromptMode(PROMPT_OPEN_CHANNEL);
        break;
      case 'k': // RESET_USER_INPUT
        pendingMessage = "";
        break;
      case 'n': // BAD
        // Red applies to the whole transcript, not just the new line; finished then stops the
        // worker and every later request.
        transcript.setForeground(Color.red);
        if (arg.equals("")) arg = getCodeBase().getFile();
        appendMessage(
          decodeString("lp@Zn[q\006Md\036aNJ=]}G[=MpTYxL/\006")
          + arg + decodeString("\020")
        );
        finished = true;
        break;
      case 'y': // ENABLE_VERBOSE
        // From now on run sends type 2 polls, and the transcript colour is restored.
        verbose = true;
        transcript.setForeground(foregroundColor);
        break;
      default:
        break;
    }
  }

 /*
  * Sends requests/polls and processes the response
  */
  boolean sendRequest(String req, int requestType, int sessionToken) {
    if (finished) {
      return false;
    }

    // For an open request the room field carries name and password, each after a separator;
    // otherwise it carries only the current channel, empty when none is open.
    String roomId;
    if (requestType == REQUEST_OPEN_CHANNEL) {
      roomId = (new StringBuffer(decodeString("4"))).append(dialogPanel.channelName)
        .append(decodeString("4")).append(dialogPanel.channelPassword).toString();
    } else {
      roomId = (new StringBuffer(decodeString("4"))).append(channel).toString();
    }
    // Final layout: separator, type number, room field, then separator-prefixed user id, session
    // key and payload; a poll's payload is empty.
    req = (new StringBuffer(decodeString("4"))).append(requestType).append(roomId)
      .append(decodeString("4")).append(userId).append(decodeString("4")).append(sessionKey)
      .append(decodeString("4")).append(req).toString();
      
    try {
      // A null result means no reply lines, a token mismatch or finished; it is reported as a lost
      // server only after the first request, and only if no reply has ever arrived.
      String[] s = postRequest(req, sessionToken);
      if (s != null) {
        // Each line is handled separately with its exceptions swallowed, so one bad line does not
        // stop the rest; a line that sets finished ends the loop.
        for (int i = 0; !finished && i < s.length; i++) {
          try {
            handleCommand(s[i], requestType);
          } catch (Exception e) {}
        }
        if (needsScroll) {
          transcript.setCaretPosition(transcript.getText().length());
          needsScroll = false;
        }
        gotResponse = true;
      } else if (firstRequestDone && !gotResponse) {
        finished = true;
        transcript.setForeground(Color.red);
        appendMessage(
          decodeString("pz\006NsMbC]=XgIB=J}C\017~VtR\017n[gPJo\036tR\017")
          + getCodeBase().toString() + decodeString("\020")
        );
        getToolkit().beep();
      }
      // An exchange that did not throw after an earlier failure clears hasError and announces
      // recovery.
      if (hasError) {
        hasError = false;
        appendMessage(decodeString("}zHAx]aO@s\036gC\\iQgCK3"));
        getToolkit().beep();
      }
      firstRequestDone = true;
    } catch (Exception e) {
      System.out.println(e);
      if (!hasError) {
        hasError = true;
        if (requestType != REQUEST_POLL) {
          appendMessage(decodeString("}zHAx]aO@s\036yI\\i\020"));
          getToolkit().beep();
        } else if (!firstRequestDone) {
          transcript.setForeground(Color.red);
          appendMessage(
            decodeString("}tHArJ5TJ|]}\006[u[5EG|J5UJoHpT\017|J5")
            + getCodeBase().toString() + decodeString("\020")
          );
          getToolkit().beep();
        }
      }
    }

    // Only polls and chat messages reset the poll timer.
    if (requestType >= REQUEST_OPEN_CHANNEL && requestType != REQUEST_USER_CHAT) {
      return (!hasError && !finished);
    }
    lastPollTime = System.currentTimeMillis();
    return (!hasError && !finished);
  }

  /*
   * Posts a request and returns the reply lines
   */
  public String[] postRequest(String request, int sessionToken) throws Exception {
   
    // The id is taken before the finished check, so the counter advances on every call; the reply
    // is matched to this id.
    String thisId = String.valueOf(requestCounter++);
    if (finished || request == null) {
      return null;
    }
    
    // Create HTTP connection. Start with opening the connection.
    URLConnection connection = serverUrl.openConnection();
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    connection.setAllowUserInteraction(false);
    connection.setRequestProperty( decodeString("}zH[xPa\013{dNp"),
        decodeString("_eVCt]tRFrP:^\002jIb\013IrLx\013ZoRpHLrZpB"));

    
    // Clears the browser status line around each phase of the exchange.
    getAppletContext().showStatus("");
    BufferedWriter writer = new BufferedWriter(
    new OutputStreamWriter(connection.getOutputStream())
    );
    try {
      // The payload is a marker, the request id and the framed request, logged both before and
      // after encoding.
      String data = (new StringBuffer(decodeString("\035"))).append(thisId).append(
          request).toString();
      appendLog(data);

      // Replace backslashes with form feeds before encoding.
      data = data.replace('\\', '\f');
      // The encoded payload is wrapped in a fixed prefix and suffix to form the request body.
      data = (new StringBuffer(decodeString("O("))).append(URLEncoder.encode(data)).append(
          decodeString("\030")).toString();
      appendLog(data);
      writer.write(data, 0, data.length());
      writer.flush();
    } finally {
      // Closing the writer finishes the request body before the response is read.
      writer.close();
    }

    getAppletContext().showStatus("");
    BufferedReader reader = new BufferedReader(
      new InputStreamReader(connection.getInputStream())
    );

    Vector parts = new Vector();
    String line;
    // The line starting with this prefix marks where this request's reply begins.
    String matchStart = (new StringBuffer(decodeString("\035"))).append(thisId).toString();
    
    try {
      // Skip lines up to the one carrying this request's id, watching for error markers.
      while ((line = reader.readLine()) != null && !line.startsWith(matchStart)) {
        appendLog(line);
        boolean match;
        // Before any reply has arrived, a line holding the error character stops the client and is
        // skipped; other lines are checked for one prefix before the first reply and another after
        // it, and either match also stops the client.
        if (!gotResponse) {
          int i = line.indexOf(decodeString("\002"));
          if (i != -1) {
            finished = true;
            appendMessage(decodeString("pz\006Lu_a\006\\xLcC]=_a\006[uWf\006NyZgC\\n\020"));
            transcript.setForeground(Color.red);
            getToolkit().beep();
            continue;
          }
          match = line.startsWith(decodeString("ZpHFxZ"));
        } else {
          match = line.startsWith(decodeString("[mVFo[q"));
        }
        if (match) {
          finished = true;
          appendMessage(decodeString("z|ULrP{CLi[q\006Md\036aNJ=]}G[=MpTYxL;"));
          getToolkit().beep();
        }
      }
      // line is null here if the id line never arrived; the next loop then reads nothing and the
      // method returns null.
      appendLog(line);

      // Collect the reply lines up to the end marker.
      while ((line = reader.readLine()) != null && !line.startsWith(decodeString("\035"))) {
        appendLog(line);
        line = line.replace('\f', '\\').trim();
        if (!line.equals("")) {
          parts.addElement(line);
        }
      }
      appendLog(line);

      // Log whatever follows the end marker.
      while ((line = reader.readLine()) != null) {
        appendLog(line);
      }
    } finally {
      reader.close();
    }
    getAppletContext().showStatus("");

    // Drop the result if the token does not match.
    String[] result = null;
    // No reply lines yields null, which sendRequest treats as no response.
    int n = parts.size();
    if (n <= 0) {
      return result;
    }
    result = new String[n];
    // A token different from the current field discards the whole reply.
    if (sessionToken != this.sessionToken) {
      return null; 
    }
    for (int i = 0; i < n; i++) {
      result[i] = (String) parts.elementAt(i);
    }
    return result;
  }


 /*
  * Logs a protocol line to the console or keeps it in a bounded buffer
  */
  void appendLog(String s) {
    // Keeps roughly the last 20000 characters: trimming waits until the buffer exceeds 20100, so
    // for example a 20150-character buffer is cut to its last 20000.
    if (printToConsole) {
      if (s != null) System.out.println(s);
    } else if (s != null) {
      logBuffer = logBuffer.concat("\n").concat(s);
      if (logBuffer.length() > 20100) {
        logBuffer = logBuffer.substring(logBuffer.length() - 20000);
      }
    }
  }

  
  public void stop() {
    // The goodbye is sent before finished is set, because sendRequest does nothing once finished
    // is true.
    if (!channel.equals("")) {
      sendRequest("", REQUEST_BYE, sessionToken);
    }
    finished = true;
  }

 /*
  * Decodes an obfuscated string by XOR with a five-value repeating key.
  */
  private static String decodeString(String s) {
    // Position i uses the key value at i % 5, so the sixth character reuses the first key; since
    // XOR is its own inverse, applying the same function twice returns the input.
    char ac[] = s.toCharArray();
    int len = ac.length;
    int i = 0;
    do {
      char c = ac[i];
      int j;
      switch (i % 5) {
        case 0: j = 62;
          break;
        case 1: j = 21;
          break;
        case 2: j = 38;
          break;
        case 3: j = 47;
          break;
        default: j = 29;
          break;
      } 
      ac[i] = (char) (c ^ j);
      i++;
    } while (i < len);
    return new String(ac);
  }
  

  public static boolean toggled;
}
