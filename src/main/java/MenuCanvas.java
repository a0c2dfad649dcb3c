/*
 * Full-screen canvas that passes painting, visibility and keys to an Event controller, and keeps
 * its own priority-ordered command list in place of platform commands. The left or right soft key
 * builds an implicit List of the command labels plus OK and Cancel, remembers the screen on
 * display and switches to the list. commandAction then restores that screen and hands the chosen
 * command to the registered listener. The middle soft key is turned into the controller canvas's
 * FIRE key code.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

//Nokia full-screen canvas; its commands are shown in an options list opened with the soft keys
public class MenuCanvas extends FullCanvas implements Loader, CommandListener{
	private Event controller;
	private Vector commands = new Vector();
	private CommandListener listener;
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 10);
	private Displayable previous;
	private List optionsList;
	
	public Image loadImage(String filepath) {
		// A failed load comes back as null rather than as an exception, so callers must check for
		// it.
		try { return Image.createImage(filepath); }
		catch (Exception e) { return null; }
	}
	
	public void attach(Event child) { controller = child; }
	
	public void paint(Graphics graphics) {
		controller.render(graphics);
	}
	
	protected void showNotify() {
		controller.onShow();
	}
	
	protected void hideNotify() {
		controller.onHide();
	}
	
	public void keyPressed(int keyCode) {
		Displayable current = Display.getDisplay(controller).getCurrent();
		// -6 and -7 are the left and right soft keys
		if ((keyCode == -6 || keyCode == -7) && (current != optionsList)) {
			// The list is rebuilt on each opening so it reflects the commands added or removed
			// since the last one.
			optionsList = new List("Options", List.IMPLICIT);
			for (int i = 0; i < commands.size(); i++)
				optionsList.append(((Command)commands.elementAt(i)).getLabel(), null);
			optionsList.addCommand(controller.okCommand);
			optionsList.addCommand(cancelCommand);
			optionsList.setCommandListener(this);
			previous = current;
			Display.getDisplay(controller).setCurrent(optionsList); 
			// onHide is called here by hand, and commandAction calls onShow to pair with it when
			// the list closes.
			controller.onHide(); 
		}
		// -5 is the middle soft key, treated as fire
		else if (keyCode == -5 && (current != optionsList)) 
			controller.handleKeyPress(controller.canvas.getKeyCode(FIRE));
		else controller.handleKeyPress(keyCode);
	}
	
	public void keyReleased(int keyCode) {
		controller.handleKeyRelease(keyCode);
	}
	
	/**
	 * Inserts before the first command with an equal or higher priority value, so lower values
	 * come first and a new command goes ahead of equal ones: existing priorities 1,5 plus a new 5
	 * give 1, new 5, old 5.
	 */
	public void addCommand(Command cmd) {
		for (int i = 0; i < commands.size(); i++) {
			if (((Command)commands.elementAt(i)).getPriority() >= cmd.getPriority()) { 
				commands.insertElementAt(cmd, i);
				return;
			}
		}
		commands.addElement(cmd);
	}
	
	public void removeCommand(Command cmd) {
		commands.removeElement(cmd);		
	}
	
	public void onSizeChanged(int width, int height) {
		// Sets light 0 to level 100 on every size change.
		DeviceControl.setLights(0, 100);
	}
	
	public void setCommandListener(CommandListener child) {
		listener = child;
	}
	
	public void commandAction(Command command, Displayable current) {
		controller.onShow();
		Display.getDisplay(controller).setCurrent(previous);
		// The selected index maps straight into commands because the list was built from it in the
		// same order. An index of -1 means nothing was chosen, and Cancel only restores the
		// previous screen.
		if ((command == List.SELECT_COMMAND || command == controller.okCommand)
		&& listener != null && optionsList.getSelectedIndex() != -1) {
			listener.commandAction((Command)commands.elementAt(optionsList.getSelectedIndex()), current);
		}		
	}
}
