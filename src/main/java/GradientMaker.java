/*
 * Draws a clickable label over a vertical gradient that starts from the background brightened by
 * 1.176 and darkens toward black, less than a third of the way by the bottom row. A click while
 * enabled sends one ActionEvent, with the label as its command, to the single listener.
 * createGradient and brighten are static and build opaque ARGB pixels on their own.
 */
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

/*
 * The prompt button: its label over a gradient made from the background colour.
 */
class GradientMaker extends Canvas {
  String label;
  Color baseColor;
  ActionListener listener;

  GradientMaker(String label, Color background) {
    this.label = label;
    this.baseColor = background;
    setFont(new Font("Dialog", Font.BOLD, 12));
    // Needed because no MouseListener is added; without it processMouseEvent would receive
    // nothing.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
  }

  void setLabelText(String s) {
    label = s;
    repaint();
  }

  void setListener(ActionListener l) {
    listener = l;
  }

  protected void processMouseEvent(MouseEvent e) {
    if (e.getID() == MouseEvent.MOUSE_CLICKED && isEnabled() && listener != null) {
      listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label));
    }
    super.processMouseEvent(e);
  }

  public Dimension getPreferredSize() {
    FontMetrics metrics = getFontMetrics(getFont());
    return new Dimension(metrics.stringWidth(label) + 20, metrics.getHeight() + 8);
  }

  public void paint(Graphics g) {
    int w = getSize().width;
    int h = getSize().height;
    int pixels[] = createGradient(w, h, 3, 0, brighten(baseColor.getRGB(), 1.176F), true);
    g.drawImage(createImage(new MemoryImageSource(w, h, pixels, 0, w)), 0, 0, this);
    g.setColor(isEnabled() ? getForeground() : Color.gray);
    g.drawRect(0, 0, w - 1, h - 1);
    FontMetrics metrics = g.getFontMetrics();
    g.drawString(label, (w - metrics.stringWidth(label)) / 2,
        (h + metrics.getAscent() - metrics.getDescent()) / 2);
  }

 /*
  * w * h opaque pixels shading from color toward backColor down the rows (or across the columns),
  * going 1 / darkness of the way.
  */
  static int[] createGradient(int w, int h, double darkness, int backColor, int color, boolean vertical) {
    int pixels[] = new int[w * h];
    int steps = vertical ? h : w;
    for (int i = 0; i < pixels.length; i++) {
      // f runs from 0 to (steps - 1) / (steps * darkness), so the last row or column stops short
      // of backColor. With h 4 and darkness 2 the last row has f 0.375, and red going from 255
      // toward 0 gives 159.375, rounded to 159.
      double f = (vertical ? i / w : i % w) / (steps * darkness);
      int rgb = 0xff000000;
      for (int shift = 0; shift < 24; shift += 8) {
        int from = (color >> shift) & 0xff;
        int to = (backColor >> shift) & 0xff;
        rgb |= ((int) Math.round(from + (to - from) * f)) << shift;
      }
      pixels[i] = rgb;
    }
    return pixels;
  }

  static int brighten(int rgb, float factor) {
    int result = 0xff000000;
    for (int shift = 0; shift < 24; shift += 8) {
      // Each channel is scaled, truncated and capped at 255, and any input alpha is dropped. With
      // factor 1.5, 0x80ff10 gives 0xc0, 255 (from 382) and 0x18, so 0xffc0ff18.
      result |= Math.min(255, (int) (((rgb >> shift) & 0xff) * factor)) << shift;
    }
    return result;
  }
}
