/*
 * Pairs a lookup key with the text StatusBarInfo shows for it.
 */
package JalvoVo.Helpers.StatusBar;

public class StatusBarData {
    public Object object = null;
    public String text = "";

    public StatusBarData(Object object, String text) {
        this.object = object;
        this.text = text;
    }
}
