/*
 * Lets an inner view ask its container to show or hide the label.
 */
package se.bratato.widget.fieldview;

public interface LabelShowListener {

    void setLabelShown(boolean shown, boolean animate);

}
