/*
 * Shows a login form with a user name field, a masked password field and Login and Cancel buttons,
 * and records which choice closed it. Every way of closing funnels into windowAction: the Login
 * button or Enter, the Cancel button, and the window's close control. windowAction sets result and
 * then hides and disposes the dialog. A caller constructs the dialog, may call centerParent, and
 * shows it; for a modal dialog, once setVisible returns, the caller reads getResult before relying
 * on getUsername and getPassword. The main method runs the dialog alone against a hidden frame.
 */
package JalvoVo.Helpers.Dialogs;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class LoginDialog extends javax.swing.JDialog {
	// Commands
	private String CMD_CANCEL = "cmd.cancel"; //$NON-NLS-1$
	private String CMD_HELP = "cmd.help"; //$NON-NLS-1$
	private String CMD_LOGIN = "cmd.login"; //$NON-NLS-1$

	// Constants
	public static final int RET_CANCEL = 0;
	/**
	 * These are the values getResult returns; RET_CANCEL is also the starting value of result, so
	 * a dialog closed without the Login command reports cancel.
	 */
	public static final int RET_LOGIN = 1;

	// members
	private int result = RET_CANCEL;
	private JTextField userNameTextField = null;
	private JPasswordField passwordField = null;
	/**
	 * Kept as a field so initComponents can make it the root pane's default button after
	 * createButtonPanel has built it.
	 */
	private JButton loginButton = null;

	private static final Object sharedFrameKey = LoginDialog.class;

	/**
	 * Creates new form LoginDialog
	 * 
	 * @param parent
	 *            the parent
	 * @param modal
	 *            is modal
	 */
	public LoginDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Sizing must follow initComponents so the preferred sizes set there, such as the 150 by
		// 19 fields, decide the dialog's size.
		pack();
	}

	/**
	 * Creates new form LoginDialog
	 * 
	 * @param parent
	 *            the parent
	 * @param modal
	 *            is modal
	 */
	public LoginDialog(java.awt.Dialog parent, boolean modal) {
		// Same construction as the Frame constructor, for a dialog owned by another dialog.
		super(parent, modal);
		initComponents();
		pack();
	}

	/**
	 * Gets the result of the dialog.
	 * 
	 * @return the result button code
	 */
	public int getResult() {
		// Stays RET_CANCEL unless the Login command reached windowAction, so it is meaningful only
		// after the dialog has closed.
		return result;
	}
	
	/**
	 * Gets the username.
	 * 
	 * @return The username.
	 */
	public String getUsername() {
		return userNameTextField.getText();
	}
	
	/**
	 * Gets the password.
	 * 
	 * @return The password.
	 */
	public String getPassword() {
		// JPasswordField hands back a char array, which is turned into a String here.
		return new String(passwordField.getPassword());
	}

	/**
	 * Positions the dialog in the center of the main window.
	 */
	public void centerParent() {
		Dimension size;
		Container parent = this.getParent();
		// getLocationOnScreen needs the parent to be showing on screen; Swing throws
		// IllegalComponentStateException otherwise.
		Point location = parent.getLocationOnScreen();

		size = parent.getSize();

		Dimension internalFrameSize = this.getSize();

		int x;
		int y;

		// Example: a parent at (100, 50) sized 800 by 600 with a dialog of 300 by 120 gives x =
		// 250 + 100 = 350 and y = 240 + 50 = 290. A dialog at least as wide or as tall as its
		// parent is pinned to the parent's left or top edge instead.
		if (size.width > internalFrameSize.width)
			x = ((size.width - internalFrameSize.width) / 2) + location.x;
		else
			x = location.x;

		if (size.height > internalFrameSize.height)
			y = ((size.height - internalFrameSize.height) / 2) + location.y;
		else
			y = location.y;

		this.setLocation(x, y);
		this.requestFocus();
	}

	/**
	 * Initalizes the visual components of the dialog.
	 */
	private void initComponents() {
		GridBagConstraints gridBagConstraints;
		JLabel tempLabel = null;
		Container layoutContainer = null;

		layoutContainer = this.getContentPane();

		// Grid rows: row 0 holds the user name label and field, row 1 the password label and
		// field, and row 2 the button panel, which spans both columns and is anchored to the
		// right.
		layoutContainer.setLayout(new GridBagLayout());

		this.setTitle("Login"); //$NON-NLS-1$
		// Closing from the title bar counts as Cancel, so result is set explicitly and the dialog
		// is disposed the same way the buttons do it.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				windowAction(CMD_CANCEL);
			}
		});

		// ---- userNameTextField
		userNameTextField = new JTextField();
		// ---- user name label
		tempLabel = new JLabel();
		tempLabel.setDisplayedMnemonic('U');
		// Linking the label to the field makes the mnemonic move focus: Alt+U focuses the user
		// name field, and Alt+P below does the same for the password field.
		tempLabel.setLabelFor(userNameTextField);
		tempLabel.setText("User Name");

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
		layoutContainer.add(tempLabel, gridBagConstraints);

		userNameTextField.setToolTipText("Enter User Name Here"); //$NON-NLS-1$
		userNameTextField.setPreferredSize(new Dimension(150, 19));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		// Horizontal fill with a positive weight lets the fields take up extra width when the
		// dialog grows, while the labels keep their preferred size.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 2.0D;
		gridBagConstraints.insets = new Insets(12, 7, 0, 11);
		layoutContainer.add(userNameTextField, gridBagConstraints);

		passwordField = new JPasswordField();

		tempLabel = new JLabel();
		tempLabel.setDisplayedMnemonic('P');
		tempLabel.setText("Password");
		tempLabel.setLabelFor(passwordField);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(11, 12, 0, 0);
		layoutContainer.add(tempLabel, gridBagConstraints);

		passwordField.setToolTipText("Enter Password Here"); //$NON-NLS-1$
		passwordField.setPreferredSize(new java.awt.Dimension(150, 19));
		passwordField.setEchoChar('\u2022');

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(11, 7, 0, 11);
		layoutContainer.add(passwordField, gridBagConstraints);

		JPanel panel = createButtonPanel();
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new java.awt.Insets(17, 12, 11, 11);
		layoutContainer.add(panel, gridBagConstraints);

		// Enter pressed in either field fires the Login button, so it has the same effect as
		// clicking Login.
		this.getRootPane().setDefaultButton(loginButton);
	}

	/**
	 * Creates the buttons at the bottom of the dialog.
	 * 
	 * @return a JPanel containing the buttons
	 */
	private JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		JButton button = null;
		// The buttons are gathered here only so equalizeComponentSizes can give them one common
		// size; the vector is emptied afterwards.
		Vector<JComponent> vButtons = new Vector<JComponent>(2);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		loginButton = new JButton();
		loginButton.setText("Login");
		loginButton.setToolTipText("Click to Login");
		loginButton.setActionCommand(CMD_LOGIN);
		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				windowAction(evt);
			}
		});
		panel.add(loginButton);
		// A fixed 5-pixel gap follows each button, including the last one.
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		vButtons.add(loginButton);

		button = new JButton();
		button.setText("Cancel");
		button.setActionCommand(CMD_CANCEL);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				windowAction(evt);
			}
		});
		panel.add(button);
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		vButtons.add(button);

		equalizeComponentSizes(vButtons);

		vButtons.removeAllElements();
		vButtons = null;

		return panel;
	}

	/**
	 * This is a convienience routine for setting the component sizes.
	 * 
	 * @param vButtons
	 *            A vector of JComponent buttons to set the sizes for.
	 */
	private void equalizeComponentSizes(java.util.List<JComponent> vButtons) {
		JComponent aButton;
		// Two passes: the first finds the largest preferred width and height, the second applies
		// that size to every component. For example, buttons preferring 70 by 25 and 78 by 26 both
		// end up 78 by 26. Each component gets its own clone, so none of them share one mutable
		// Dimension. The maximum size is set too because BoxLayout may stretch a component up to
		// its maximum. An empty list changes nothing.
		Dimension maxSize = new Dimension(0, 0);
		Dimension curSize = null;

		// set sizes on buttons
		int x = 0;
		aButton = null;
		for (x = 0; x < vButtons.size(); x++) {
			aButton = vButtons.get(x);

			curSize = aButton.getPreferredSize();
			maxSize.width = Math.max(maxSize.width, (int) curSize.getWidth());
			maxSize.height = Math.max(maxSize.height, (int) curSize.getHeight());
		}

		for (x = 0; x < vButtons.size(); x++) {
			aButton = vButtons.get(x);
			aButton.setPreferredSize((Dimension) maxSize.clone());
			aButton.setMaximumSize((Dimension) maxSize.clone());
		}

		aButton = null;

		curSize = null;
		maxSize = null;
	}

	/**
	 * Window Actions for this dialog.
	 * 
	 * @param obj
	 *            A command
	 */
	private void windowAction(Object obj) {
		String cmd = null;

		// A null argument or an unrecognised command leaves result as it was, but the dialog is
		// still hidden and disposed.
		if (obj != null) {
			// Button clicks arrive as an ActionEvent carrying the command, while the window
			// listener passes the command string itself.
			if (obj instanceof ActionEvent) {
				cmd = ((ActionEvent) obj).getActionCommand();
			} else {
				cmd = obj.toString();
			}
		}

		if (cmd != null) {
			if (cmd.equals(CMD_CANCEL)) {
				result = RET_CANCEL;
			} else if (cmd.equals(CMD_LOGIN)) {
				result = RET_LOGIN;
			}
		}

		// For a modal dialog, hiding it here returns control to the code that called
		// setVisible(true).
		setVisible(false);
		dispose();
	}

	public static void main(String args[]) {
		JFrame frame = new JFrame() {
			public Dimension getPreferredSize() {
				return new Dimension(200, 100);
			}
		};
		frame.setTitle("Debugging frame");
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(false);

		// The frame stays hidden and serves only as owner; because the dialog is modal,
		// setVisible(true) below blocks until the dialog closes.
		final JDialog dialog = new LoginDialog(frame, true);
		// dispose in windowAction fires windowClosed, so this test program exits after Login or
		// Cancel as well as after the close control.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}

			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		dialog.pack();
		dialog.setVisible(true);
	}
}
