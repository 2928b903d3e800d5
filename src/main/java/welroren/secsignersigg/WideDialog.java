/*
 * Keeps the base layout, then moves the status label and both buttons to fixed pixel bounds.
 */
package welroren.secsignersigg;

public class WideDialog extends BaseDialog {
    @Override
    public void layoutComponents() {
        super.layoutComponents();
        statusLabel.setBounds(15, 505, 450, 16);

        getRightButton().setBounds(536, 467, 74, 18);
        getLeftButton().setBounds(15, 467, 74, 18);
    }
}
