/*
 * Checks LoginDialog, BlurPane with DetailView, and StatusBar. Each test gets a visible 800x600
 * frame at (100, 50), built and disposed on the event thread. Swing work runs through
 * invokeAndWait, and checks read the results once it returns. The all helper finds the controls to
 * fill in, click or read inside the containers. The tests need a display.
 */
package JalvoVo;

import static org.junit.Assert.*;

import JalvoVo.Helpers.Dialogs.LoginDialog;
import JalvoVo.Helpers.Effects.BlurPane;
import JalvoVo.Helpers.Effects.DetailView;
import JalvoVo.Helpers.StatusBar.StatusBar;
import JalvoVo.Helpers.StatusBar.StatusBarData;
import JalvoVo.Helpers.StatusBar.StatusBarInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 23-25: the login dialog, the blur overlay and the status bar (needs a display, e.g. Xvfb). */
public class SwingHelpersTest {
	JFrame frame;

	@Before
	public void showFrame() throws Exception {
		// invokeAndWait returns only after the frame is shown, so every test starts with a visible
		// frame.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Test");
			frame.setBounds(100, 50, 800, 600);
			frame.setVisible(true);
		});
	}

	@After
	public void closeFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Recurses depth first; a match is also searched, since it may itself contain further matches.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(all((Container) child, type));
		}
		return found;
	}

	/**
	 * The one-element array carries the dialog out of the lambda, which cannot assign a local.
	 */
	LoginDialog dialog() throws Exception {
		LoginDialog[] d = new LoginDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			d[0] = new LoginDialog(frame, false);
			d[0].setVisible(true);
		});
		return d[0];
	}

	@Test
	public void loginDialogReturnsTheChoice() throws Exception {
		LoginDialog login = dialog();
		SwingUtilities.invokeAndWait(() -> {
			login.centerParent();
			// Centered on the frame: for a dialog 300 wide, x = 100 + (800 - 300) / 2 = 350.
			assertEquals(100 + (800 - login.getWidth()) / 2, login.getX());
			assertEquals(50 + (600 - login.getHeight()) / 2, login.getY());
			all(login.getContentPane(), JTextField.class).get(0).setText("admin");
			all(login.getContentPane(), JPasswordField.class).get(0).setText("secret");
			// The default button submits the login; afterwards the dialog is disposed and keeps
			// the name and password.
			login.getRootPane().getDefaultButton().doClick();
		});
		assertEquals(LoginDialog.RET_LOGIN, login.getResult());
		assertEquals("admin", login.getUsername());
		assertEquals("secret", login.getPassword());
		assertFalse(login.isDisplayable());

		LoginDialog cancel = dialog();
		SwingUtilities.invokeAndWait(() -> {
			for (JButton b : all(cancel.getContentPane(), JButton.class)) {
				if (b.getText().equals("Cancel")) b.doClick();
			}
		});
		assertEquals(LoginDialog.RET_CANCEL, cancel.getResult());
		assertFalse(cancel.isVisible());

		LoginDialog closed = dialog();
		// Closing the window counts as Cancel.
		SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		assertEquals(LoginDialog.RET_CANCEL, closed.getResult());
		assertFalse(closed.isVisible());
	}

	@Test
	public void blurPaneShowsAndHidesWithItsLock() throws Exception {
		DetailView detail = new DetailView();
		BlurPane[] pane = new BlurPane[1];
		Object lock = new Object();
		SwingUtilities.invokeAndWait(() -> {
			JPanel content = new JPanel(new BorderLayout());
			JPanel black = new JPanel();
			black.setBackground(Color.BLACK);
			content.setBackground(Color.WHITE);
			content.add(black, BorderLayout.WEST);
			// A black strip 400 wide on the left of white content. Pixel 395 lies inside it, 399
			// on the blurred edge and 405 in the white.
			black.setPreferredSize(new java.awt.Dimension(400, 600));
			frame.setContentPane(content);
			pane[0] = new BlurPane(content, detail);
			frame.setGlassPane(pane[0]);
			frame.validate();
			detail.setStatusText("Working");
			detail.setSubStatusText("step 1");
			pane[0].setVisibleWithLock(true, lock);
		});
		BlurPane blur = pane[0];
		BufferedImage image = new BufferedImage(blur.getWidth(), blur.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Paints straight into an off-screen image so that single pixels can be read.
		SwingUtilities.invokeAndWait(() -> blur.paintComponent(image.createGraphics()));
		int y = blur.getHeight() - 20;	// below the detail view
		int dark = image.getRGB(395, y) & 0xff, edge = image.getRGB(399, y) & 0xff, light = image.getRGB(405, y) & 0xff;
		assertTrue(blur.isVisible() && detail.isShowing());
		assertEquals("" + dark + " " + edge + " " + light, 0, dark);
		assertTrue("blurred edge " + edge, edge > 0 && edge < 255);
		// White may come out one level off after the blur.
		assertEquals(254, light, 1);
		assertEquals("Working", all(detail, JLabel.class).get(0).getText());

		// Another lock object does not hide the pane; only the lock that showed it does, and that
		// also clears the sub-status.
		SwingUtilities.invokeAndWait(() -> blur.setVisibleWithLock(false, new Object()));
		assertTrue(blur.isVisible());
		assertEquals("step 1", detail.lblSubStatus.getText());
		SwingUtilities.invokeAndWait(() -> blur.setVisibleWithLock(false, lock));
		assertFalse(blur.isVisible());
		assertEquals("", detail.lblSubStatus.getText());
	}

	@Test
	public void statusBarShowsRegisteredText() throws Exception {
		StatusBar bar = new StatusBar();
		Object source = new Object();
		StatusBarInfo info = bar.getStatusBarInfo();
		info.addStatusBarInfo(new StatusBarData(source, "Connected to the device"));
		// Shows the text registered for this source.
		info.setStatusBarText(source);
		JLabel label = all(bar, JLabel.class).get(0);
		assertEquals("Connected to the device", label.getText());
		assertSame(info, bar.getStatusBarInfo());
		info.clearStatusBarText();
		// Clearing leaves one space, not an empty string.
		assertEquals(" ", label.getText());
	}
}
