/*
 * A plain Label whose constructor only passes its text on to Label.
 */
import java.awt.Label;

/*
 * Heading over the user list.
 */
class StatusLabel extends Label {

  StatusLabel(String text) {
    super(text);
  }
}
