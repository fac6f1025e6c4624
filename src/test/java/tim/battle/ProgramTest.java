/*
 * Starts one program as main does and checks it twice: the intro window's title, Battle menu,
 * controls, loaded instructions and listening port, then the setup screen's mouse outline,
 * placement rules, Redeploy and Go To War.
 */
package tim.battle;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: start the program, then prepare the fleet. */
public class ProgramTest {

	static BattleApplet game;

	@BeforeClass
	public static void start() throws Exception {
		game = Ui.start();
	}

	@Test
	public void startShowsTheIntroScreenAndListens() throws Exception {
		JFrame frame = (JFrame) Ui.window(game);
		assertEquals("BattleShips", frame.getTitle());
		assertTrue(frame.isShowing());
		JMenu battle = frame.getJMenuBar().getMenu(0);
		assertEquals("Battle", battle.getText());
		assertEquals("Against human", battle.getItem(0).getText());
		assertEquals("Against computer", battle.getItem(1).getText());
		assertTrue(Ui.button(frame, "Send").isShowing());
		// The first label is the armed light: it has a disabled icon and starts disabled.
		JLabel armedLight = Ui.find(frame, JLabel.class).get(0);
		assertNotNull(armedLight.getDisabledIcon());
		assertFalse(armedLight.isEnabled());
		JTextField statusLine = Ui.find(frame, JTextField.class).get(1);
		assertEquals(Color.black, statusLine.getBackground());

		JEditorPane instructions = Ui.find(frame, JEditorPane.class).get(0);
		assertTrue(instructions.isShowing());
		Ui.waitFor("the instructions", () -> instructions.getText().contains("How to play"));
		assertFalse(instructions.getText().contains("Could not load instructions file"));

		// Binding 4444 here must throw BindException while the program holds that port; if it
		// binds, fail reports it and the try closes the socket.
		try (ServerSocket taken = new ServerSocket(4444)) {
			fail("the program is not listening on port 4444");
		} catch (BindException expected) {
		}
	}

	@Test
	public void prepareTheFleet() throws Exception {
		Ui.click(Ui.button(Ui.window(game), "Prepare Fleet"));
		SetupField setup = Ui.find(Ui.window(game), SetupField.class).get(0);
		// sqStep above 1 means the grid has been laid out, which Ui.square needs for its
		// coordinates.
		Ui.waitFor("the setup screen", () -> setup.isShowing() && setup.sqStep > 1);
		List<JRadioButton> types = Ui.find(Ui.window(game), JRadioButton.class).subList(0, 4);

		// The red outline follows the mouse.
		Ui.edt(() -> {
			Point p = Ui.square(setup, 3, 5);
			setup.dispatchEvent(new MouseEvent(setup, MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false));
		});
		// Paints into an image on the event thread; begX + 3*sqStep, begY + 5*sqStep is the
		// top-left corner of square 3,5, which must be red.
		BufferedImage shot = Ui.edt(() -> {
			BufferedImage img = new BufferedImage(setup.getWidth(), setup.getHeight(), BufferedImage.TYPE_INT_RGB);
			setup.paint(img.getGraphics());
			return img;
		});
		assertEquals(Color.red.getRGB(), shot.getRGB(setup.begX + 3 * setup.sqStep, setup.begY + 5 * setup.sqStep));

		// The submarine goes on square 3,5, and its type is greyed out.
		Ui.click(setup, 3, 5);
		assertEquals("[2 3 5 H]", setup.getFleet().toString());
		// Placing a type disables its button and selects the next one, here the destroyer.
		assertFalse(types.get(0).isEnabled());
		assertTrue(types.get(1).isSelected());
		// A destroyer on top of it is refused.
		Ui.click(setup, 2, 5);
		assertEquals(1, setup.getFleet().size());
		assertTrue(types.get(1).isEnabled());

		Ui.click(setup, 0, 0);
		Ui.click(setup, 0, 2);
		// Three ships are not a full fleet, so Go To War stays disabled until the fourth.
		assertFalse(Ui.button(Ui.window(game), "Go To War").isEnabled());
		Ui.click(setup, 0, 8);
		assertEquals(4, setup.getFleet().size());
		assertTrue(Ui.button(Ui.window(game), "Go To War").isEnabled());

		Ui.click(Ui.button(Ui.window(game), "Redeploy"));
		assertEquals(0, setup.getFleet().size());
		for (JRadioButton type : types) assertTrue(type.isEnabled());
		assertFalse(Ui.button(Ui.window(game), "Go To War").isEnabled());

		Ui.goToWar(game);
		// Go To War copies the setup fleet onto the battle grid: same text, four ships.
		assertEquals(setup.getAllShips(), game.ourFleet.getAllShips());
		assertEquals(4, game.ourFleet.getFleet().size());
		assertTrue(game.ourFleet.isShowing());
		assertTrue(game.imReady);
	}
}
