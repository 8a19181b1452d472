/*
 * Holds the channel dialog's body: a 3 by 2 grid of two labelled text fields and a connect button,
 * with a status line below. Enter in either field or a click on the button stores the name and
 * password, then asks Chat to open the channel. Chat answers through setStatus and roomOpened.
 * close sets closing before the bye request goes out, and roomOpened clears it again.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * The channel dialog: asks for the channel's name and password and opens it.
 */
class Config extends Panel implements ActionListener {
  static int flags;
  Chat chat;
  TextField channelField = new TextField();
  TextField passwordField = new TextField();
  Label statusLabel = new Label();
  String channelName = "", channelPassword = "";
  boolean closing = false;

  Config(Chat chat) {
    this.chat = chat;
    // The empty label fills the grid cell to the left of the button, so the button lines up under
    // the fields.
    Panel fields = new Panel(new GridLayout(3, 2));
    fields.add(new Label(chat.defaultValues[4]));
    fields.add(channelField);
    fields.add(new Label(chat.defaultValues[5]));
    fields.add(passwordField);
    fields.add(new Label());
    Button connectButton = new Button(chat.defaultValues[6]);
    fields.add(connectButton);
    setLayout(new BorderLayout());
    add(fields, BorderLayout.CENTER);
    add(statusLabel, BorderLayout.SOUTH);
    passwordField.setEchoChar('*');
    channelField.addActionListener(this);
    passwordField.addActionListener(this);
    connectButton.addActionListener(this);
  }

 /*
  * Connect: asks the server to open the channel
  */
  public void actionPerformed(ActionEvent e) {
    // Trimming turns a name of only spaces into an empty one; the password keeps any spaces it
    // has.
    channelName = channelField.getText().trim();
    channelPassword = passwordField.getText();
    chat.sendRequest("", Chat.REQUEST_OPEN_CHANNEL, chat.sessionToken);
  }

  void setStatus(String s) {
    statusLabel.setText(s);
  }

  void roomOpened() {
    setStatus("");
    closing = false;
  }

  void close() {
    closing = true;
    chat.sendRequest("", Chat.REQUEST_BYE, chat.sessionToken);
  }

  String formatMessage(String s) {
    return s.trim();
  }
}
