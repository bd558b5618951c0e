/*
 * A status box with two white centered labels, a large main line and a smaller sub-line, drawn
 * over a translucent fill whose colour callers can change. The panel is not opaque, so whatever
 * lies behind it shows through the fill.
 */
package JalvoVo.Helpers.Effects;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class DetailView extends javax.swing.JPanel {
	/**
	 * Fill colour used by paintComponent; an alpha of 200 out of 255 keeps it partly see-through.
	 */
	Color c = new Color(50, 50, 50, 200);

	/** Creates new form DetailView */
	public DetailView() {
		initComponents();
		setOpaque(false);
	}

	public void setStatusText(String status, Color c) {
		lblStatus.setText(status);
		this.c = c;
		repaint();
	}

	public void setStatusText(String status) {
		// Calling without a colour restores the default dark gray fill.
		this.c = new Color(50, 50, 50, 200);
		lblStatus.setText(status);
		repaint();
	}

	public void setSubStatusText(String status) {
		lblSubStatus.setText(status);
		repaint();
	}

	public void clearSubStatus() {
		setSubStatusText("");
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;

		// Child components are painted after paintComponent, so the labels stay drawn on top of
		// this fill.
		g2d.setColor(c);
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		lblStatus = new javax.swing.JLabel();
		lblSubStatus = new javax.swing.JLabel();

		setLayout(new java.awt.BorderLayout());

		setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204), 5));
		setPreferredSize(new java.awt.Dimension(300, 100));
		lblStatus.setFont(new java.awt.Font("Tahoma", 1, 14));
		lblStatus.setForeground(new java.awt.Color(255, 255, 255));
		lblStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		lblStatus.setText("Status Text Here");
		add(lblStatus, java.awt.BorderLayout.CENTER);

		lblSubStatus.setFont(new java.awt.Font("Tahoma", 0, 10));
		lblSubStatus.setForeground(new java.awt.Color(255, 255, 255));
		lblSubStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		add(lblSubStatus, java.awt.BorderLayout.SOUTH);
	}
	
	
	private javax.swing.JLabel lblStatus;
	public javax.swing.JLabel lblSubStatus;

}
