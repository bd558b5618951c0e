/*
 * Builds a Swing status bar 28 pixels high: a horizontal panel holding one lowered-bevel panel
 * with a left-aligned label. Callers set the label's text through the StatusBarInfo that
 * getStatusBarInfo returns.
 */
package JalvoVo.Helpers.StatusBar;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel {

    /** Creates new form StatusBar */
    public StatusBar() {
            initComponents();
    }
    
    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // The width may stretch to 32767 while the height stays at 28, so the bar fills a row
        // without growing taller.
        setMaximumSize(new Dimension(32767, 28));
        setPreferredSize(new Dimension(100, 28));

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        jPanel1.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel1.setPreferredSize(new Dimension(100, 100));
        // Placeholder text, shown until a StatusBarInfo sets other text.
        jLabel1.setText("jLabel1");
        jPanel1.add(jLabel1);

        add(jPanel1);

    }

    /** Returns the StatusBarInfo that shows its text in this bar's label */
    public StatusBarInfo getStatusBarInfo() {
        // Created on the first call and reused, so every caller shares the same lookup list and
        // label.
        if (statusBarInfo == null)
            statusBarInfo = new StatusBarInfo(jLabel1);
        return statusBarInfo;
    }

    private StatusBarInfo statusBarInfo = null;

    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JPanel jPanel1;
    // End of variables declaration

}
