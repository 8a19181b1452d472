/*
 * Paints the about text and the underlined blue link at x 50, baseline 82. It records the link's
 * pixel width in linkWidth on every paint, so linkWidth stays 0 until the first paint.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

/*
 * Body of the About dialog: the about text and the link that ChatLinkButton follows.
 */
class KeyPanel extends Panel {
  Chat chat;
  int linkWidth;       // Width of the link text in pixels.

  KeyPanel(Chat chat) {
    this.chat = chat;
    setFocusable(true);
  }

  public Dimension getPreferredSize() {
    return new Dimension(200, 120);
  }

  public void paint(Graphics g) {
    String link = chat.defaultValues[8];
    linkWidth = g.getFontMetrics().stringWidth(link);
    g.setColor(Color.black);
    g.drawString(chat.defaultValues[7], 10, 30);
    g.setColor(Color.blue);
    g.drawString(link, 50, 82);
    g.drawLine(50, 84, 50 + linkWidth, 84);
  }
}
