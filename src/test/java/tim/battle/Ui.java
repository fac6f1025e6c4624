package tim.battle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Test helper: starts the program as main does and works its window as a user would. */
class Ui {

	/** Runs main, as the java command does, and returns the program it built. */
	static BattleApplet start() throws Exception {
		BattleApplet.main(new String[0]);
		return find(BattleApplet.mainWindow, OFBattlefield.class).get(0).parent;
	}

	/** The window the program's screens lie in, or their outer panel where there is none. */
	static Container window(BattleApplet b) {
		Container top = b.ourFleet;
		while (top.getParent() != null) top = top.getParent();
		return top;
	}

	static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void edt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Every component of a type under c, in layout order. */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	static JButton button(Container c, String text) {
		for (JButton b : find(c, JButton.class)) if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	static void click(JButton b) throws Exception {
		edt(() -> b.doClick());
	}

	/** The black status line: the text field that cannot be typed in. */
	static String status(BattleApplet b) {
		for (JTextField f : find(window(b), JTextField.class)) if (!f.isEditable()) return f.getText();
		throw new AssertionError("no status line");
	}

	/** Types text in the message box and presses Send. */
	static void send(BattleApplet b, String text) throws Exception {
		edt(() -> find(window(b), JTextField.class).get(0).setText(text));
		click(button(window(b), "Send"));
	}

	/** The middle of square x,y of a grid that has been painted. */
	static Point square(Battlefield f, int x, int y) {
		return new Point(f.begX + x * f.sqStep + f.sqStep / 2, f.begY + y * f.sqStep + f.sqStep / 2);
	}

	/** Moves the mouse onto square x,y of the grid, then presses and releases it there. */
	static void click(Battlefield f, int x, int y) throws Exception {
		Point p = square(f, x, y);
		for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			edt(() -> f.dispatchEvent(new MouseEvent(f, id, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Prepare Fleet, then the fleet goes to war. */
	static void deploy(BattleApplet b) throws Exception {
		click(button(window(b), "Prepare Fleet"));
		goToWar(b);
	}

	/** On the setup screen: one ship of each type on rows 0, 2, 4 and 6, then Go To War. */
	static void goToWar(BattleApplet b) throws Exception {
		SetupField setup = find(window(b), SetupField.class).get(0);
		waitFor("the setup screen", () -> setup.isShowing() && setup.sqStep > 1);
		List<JRadioButton> radios = find(window(b), JRadioButton.class);
		for (int i = 0; i < 4; i++) {
			JRadioButton type = radios.get(i);
			edt(() -> { type.doClick(); radios.get(4).doClick(); });
			click(setup, 0, 2 * i);
		}
		click(button(window(b), "Go To War"));
		waitFor("the battle screen", () -> b.enemyFleet.isShowing() && b.enemyFleet.sqStep > 1);
	}
}
