/*
 * Names font descriptor flags by bit position counted from 1, so FIXED_PITCH is the lowest bit and
 * FORCE_BOLD is bit 19.
 */
package welroren.secsignersigg;

import welroren.secsignerext.BitFlag;

public enum FontDescriptorFlags implements BitFlag {
    FIXED_PITCH(1), SERIF(2), SYMBOLIC(3), SCRIPT(4), NONSYMBOLIC(6), ITALIC(7), ALL_CAP(17), SMALL_CAP(18), FORCE_BOLD(19);

    private final int value;

    FontDescriptorFlags(final int value) {
        this.value = value;
    }

    @Override
    public int getPosition() {
        return this.value;
    }
}
