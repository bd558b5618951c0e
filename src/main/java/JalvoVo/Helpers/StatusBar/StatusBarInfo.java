/*
 * Keeps a list of key and text pairs and writes text to one label, either given directly or found
 * by key.
 */
package JalvoVo.Helpers.StatusBar;

import java.util.Vector;

import javax.swing.JLabel;

public class StatusBarInfo {

    private Vector m_info = new Vector();
    private JLabel m_lbl = null;

    public StatusBarInfo(JLabel lbl) {
        m_lbl = lbl;
    }

    public void addStatusBarInfo(StatusBarData statusBarData) {
        m_info.add(statusBarData);
    }

    public void clearStatusBarText() {
        setStatusBarText(" ");
    }

    public void setStatusBarText(String text) {
        m_lbl.setText(text);
    }

    public void setStatusBarText(Object object) {
        // Searches in insertion order, and the first pair whose object equals the key wins; with
        // no match the label keeps its current text.
        for (int i = 0; i < m_info.size(); i++) {
            StatusBarData statusBarData = (StatusBarData) m_info.elementAt(i);
            if (statusBarData.object.equals(object)) {
                setStatusBarText(statusBarData.text);
                return;
            }
        }
    }
}
