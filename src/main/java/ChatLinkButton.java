/*
 * Draws a 25-pixel header strip for the chat and handles the mouse for a clickable label near its
 * right edge. The background is a 100×25 gradient image built once in the constructor and tiled
 * across the width on every paint; a bold title is drawn when the chat's channel is non-empty.
 * Hover and press state control a 3D frame and a one-pixel text shift, and releasing over the
 * label places and shows the about dialog. The same listener also watches the about panel, where
 * moving over its link area sets a hand cursor and linkActive, so a release there opens a document
 * built from the applet's document base.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.net.URL;

class ChatLinkButton extends Canvas
		implements MouseListener, MouseMotionListener {

	/**
	 * Both paths draw directly without clearing first, because update is overridden and paint only
	 * calls it.
	 */
	public void paint(Graphics g) {
		update(g);
	}

	public void update(Graphics g) {
		int w = getSize().width;
			// For example, a width of 250 draws tiles at x = 0, 100 and 200.
			for (int i = 0; i < w;
				i += 100)
				g.drawImage(buffer, i, 0, this);
		
		Font font = g.getFont();
		font = new Font(
			font.getFamily(), Font.PLAIN, font.getSize());


			Font boldFont = new Font(
			font.getFamily(), Font.BOLD, font.getSize());
		
		if ((!chat.channel.equals("")))
			{
			g.setFont(boldFont);
			g.drawString(title,10,17);
			}
		g.setFont(font);
		g.setColor(textColor);
		
		// The mouse handlers read labelX for hit testing, so it only reflects the current width
		// after a paint; with w = 300 and labelWidth = 40 it is 245.
		labelX = w - labelWidth - 15;
		
		if (hovered)
			g.draw3DRect(labelX, 3, labelWidth + 10,
				17, raised);
		
		
			// A pressed label is drawn one pixel right and down, so it looks sunk into the lowered
			// frame.
			if (hovered && !raised)
				g.drawString(label, labelX + 6, 18);
			else
				g.drawString(label, labelX + 5, 17);
		
	}

	public ChatLinkButton(Chat chat) {
		
		label = decodeString("gr'nJ") ;
		labelFont = new Font(decodeString("by)wQA"), Font.PLAIN, 12);
			title = "" ;
		hovered = false;
		raised = true;
		linkActive = false;
		this.chat = chat;
		// The height is fixed at 25; the width is left for the layout to set.
		setSize(0, 25);
		int w = 100;
		int h = 25;
		int scanW = w << 1;
		int scanH = h << 1;
		double darkness = 1.5;
		int backColor = 0;
		int pixels[] = GradientMaker.createGradient(scanW, scanH, darkness,
			backColor, GradientMaker.brighten(chat.getBackground().getRGB(), 1.176F), true);

		// fill every row with the colour of its middle pixel
		for (int y = 0; y < h; y++) {
			// Index 49 is the middle of a 100-pixel row.
			int rgb = pixels[y * w + 49];
			int offset = y * w;
			for (int x = 0; x < w; x++)
				pixels[offset + x] = rgb;

		}

	// Index 2000 is row 20, column 0, read after the rows have been filled.
	textColor = new Color(pixels[2000]);
	Image image = createImage(new MemoryImageSource(w, h, pixels, 0, w));
		// The buffer is created through chat, which is already on screen, rather than through this
		// canvas, which may not be displayable yet.
		buffer = chat.createImage(100, 25);
		Graphics g = buffer.getGraphics();
		FontMetrics metrics = g.getFontMetrics(labelFont);
		labelWidth = metrics.stringWidth(label);
		g.drawImage(image, 0, 0, this);
		addMouseListener(this);
		addMouseMotionListener(this);
		// Events from the about panel reach mouseMoved with a different source, so they go to its
		// link branches.
		chat.aboutPanel.addMouseListener(this);
		chat.aboutPanel.addMouseMotionListener(this);
	}


	public void mousePressed(MouseEvent mouseevent) {
		raised = false;
		if (hovered)
			repaint(labelX, 3, labelX + labelWidth + 10, 20);
	}

	public void mouseReleased(MouseEvent mouseevent) {
		raised = true;
		if (hovered) {
			repaint(labelX, 3, labelX + labelWidth + 10, 20);
			chat.aboutDialog.setLocation(chat.getLocationOnScreen().x +
					chat.getBounds().width - 250, chat.getLocationOnScreen().y + 50);
			chat.aboutDialog.show();
			chat.aboutDialog.setSize(200, 120 + 25);
		} else if (linkActive)
			try {
				chat.getAppletContext().showDocument(
					new URL(
						decodeString("Kq!wJI*wyQBiu")
							.concat(chat.getDocumentBase().toString())
					), decodeString("yr$zPM"));
			} catch (Exception e) {}
	}

	public void mouseClicked(MouseEvent mouseevent) {
	}

	public void mouseEntered(MouseEvent mouseevent) {
	}

	public void mouseExited(MouseEvent mouseevent) {
		linkActive = false;
		if (hovered) {
			hovered = false;
			repaint(labelX, 3, labelX + labelWidth + 10, 20);
		}
	}

	/**
	 * Drags are handled as moves, so the highlight keeps tracking while the button is held.
	 */
	public void mouseDragged(MouseEvent mouseevent) {
		mouseMoved(mouseevent);
	}

	public void mouseMoved(MouseEvent mouseevent) {
		int y = mouseevent.getY();
		int x = mouseevent.getX();
		Object source = mouseevent.getSource();
		if (source == this) {
			boolean tempHovered = hovered;
			if (x > labelX && x < labelX + labelWidth + 10 && y > 3 && y < 20)
				hovered = true;
			else
				hovered = false;
			// A repaint happens only when the hover state changes.
			if (hovered != tempHovered)
				repaint(labelX, 3, labelX + labelWidth + 10, 20);
		} else if (y > 65 && y < 65 + 25 && x > 50 &&
				x < 50 + chat.aboutPanel.linkWidth) {
			chat.aboutDialog.setCursor(new Cursor(Cursor.HAND_CURSOR));
			linkActive = true;
		} else {
			chat.aboutDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			linkActive = false;
		}
	}

	// XOR-decodes an obfuscated string constant with a repeating 5-value key
	private static String decodeString(String s) {
		char ac[] = s.toCharArray();
		int i = ac.length;
		for (int j = 0; j < i; j++) {
			// The position modulo 5 picks the key value, so the sixth character reuses the first
			// one; because XOR is its own inverse, running the result through again gives back the
			// input.
			int k = j % 5;
			char c = ac[j];
			int l;
			switch (k) {
			case 0: // '\0'
				l = 38;
				break;

			case 1: // '\001'
				l = 16;
				break;

			case 2: // '\002'
				l = 72;
				break;

			case 3: // '\003'
				l = 27;
				break;

			default:
				l = 62;
				break;
			}
			ac[j] = (char)(c ^ l);
		}

		return new String(ac);
	}

	Chat chat;
	Image buffer;
	String label ;
	int labelWidth;
	int labelX;
	Font labelFont ;
	String title ;
	Color textColor;
	boolean hovered;
	boolean raised;
	boolean linkActive;
}
