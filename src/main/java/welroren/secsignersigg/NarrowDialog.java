/*
 * Keeps the base layout but places both buttons at fixed pixel bounds on one row.
 */
package welroren.secsignersigg;

public class NarrowDialog extends BaseDialog {
    @Override
    public void layoutComponents() {
        super.layoutComponents();
        getRightButton().setBounds(406, 382, 74, 18);
        getLeftButton().setBounds(15, 382, 74, 18);
    }
}
