/*
 * Covers a window with a blurred snapshot of its root pane plus an optional centered DetailView.
 * Showing the pane captures the root pane into an image, and each paint blurs that image and draws
 * it. Visibility can be tied to a lock object, so only the holder can hide the pane. Hiding waits
 * until the pane has been up for at least two seconds, and afterwards the detail panel's
 * sub-status is cleared.
 */
package JalvoVo.Helpers.Effects;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class BlurPane extends JPanel {

	private DetailView detailPanel = null;
	
	// blur attributes
	private static final float[] elements = { 0.1111f, 0.1111f, 0.1111f, 0.1111f, 0.1111f, 0.1111f, 0.1111f, 0.1111f,
			0.1111f };

	private BufferedImage backBuffer;

	private BufferedImage blurBuffer;

	private BlurPane glassPane = this;

	private Container contentPane = null;
	private JRootPane root = null;

	public BlurPane() {
		this(null, null);
	}

	public BlurPane(Container cp, DetailView dp) {
		contentPane = cp;
		detailPanel = dp;
		
		setLayout(new GridBagLayout());
		if (detailPanel != null)
			add(detailPanel, new GridBagConstraints());

		// swallow key events while the pane is shown
		addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

		});

		// swallow mouse events while the pane is shown
		addMouseListener(new MouseAdapter() {

		});
	}

	/**
	 * Requires the pane to sit inside a root pane already; the capture shows the window at the
	 * moment of showing and is not refreshed while the pane stays visible.
	 */
	public void createBlur() {
		root = SwingUtilities.getRootPane(this);

		int width = root.getWidth();
		int height = root.getHeight();

		backBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = backBuffer.createGraphics();
		root.paint(g2d);

		blurBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g2d = blurBuffer.createGraphics();
		root.paint(g2d);
	}

	@Override
	public void paintComponent(Graphics g) {
		if (!isVisible() || blurBuffer == null)
			return;

		int w = getWidth();
		int h = getHeight();
		Graphics2D g2d = (Graphics2D) g;

		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Each output pixel is the average of its 3 by 3 neighbourhood; the nine weights sum to
		// 0.9999, so brightness is kept. EDGE_NO_OP copies the one-pixel border without blurring
		// it. The blur is recomputed on every paint.
		Kernel kernel = new Kernel(3, 3, elements);
		ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		cop.filter(blurBuffer, bi);
		g2d.drawImage(bi, new AffineTransformOp(new AffineTransform(), AffineTransformOp.TYPE_NEAREST_NEIGHBOR), 0, 0);
	}

	// Locking Section
	private Object m_lock = null;
	private long m_timeShown = 0;
	
	/**
	 * Showing always succeeds and makes lock the new owner; hiding is ignored unless the same
	 * object, compared by identity, is passed.
	 */
	public void setVisibleWithLock(boolean visible, Object lock) {
		// lock the pane to the holder of the lock
		if (!visible && lock != m_lock)
			return;
		
		setVisible(visible);
		m_lock = lock;
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		if (aFlag && !isVisible()) {
			createBlur();
			m_timeShown = System.currentTimeMillis();
		}

		// make sure the dialog stays on the screen for at least 2 seconds
		if (!aFlag) {
			final long currentTime = System.currentTimeMillis();
			// The sleep blocks the calling thread: for a pane shown at time 1000 and hidden at
			// 2500, it waits 500 ms before hiding.
			if (m_timeShown + 2000 > currentTime) {
				try {
					Thread.sleep((m_timeShown + 2000) - currentTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		m_isVisible = aFlag;
		super.setVisible(aFlag);

		if (root != null)
			root.repaint();

		if (!aFlag) {
			// clear out the status
			if (detailPanel != null)
				detailPanel.clearSubStatus();
		}
	}

	private boolean m_isVisible = false;
	public boolean isVisible2() {
		return m_isVisible;
	}
}
