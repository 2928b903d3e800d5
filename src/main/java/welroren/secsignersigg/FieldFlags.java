/*
 * Names AcroForm field flags by their bit position, counted from 1 as the PDF standard does, for
 * use through BitFlag.
 */
package welroren.secsignersigg;

import welroren.secsignerext.BitFlag;

/**
 * Flags für Acroform-Felder
 */
public enum FieldFlags implements BitFlag {
    READ_ONLY(1), REQUIRED(2), NO_EXPORT(3), COMBO(18), EDIT(19), SORT(20), MULTI_SELECT(22), DO_NOT_SPELL_CHECK(23),
    COMMIT_ON_SEL_CHANGE(27);

    private final int value;

    FieldFlags(int value) {
        this.value = value;
    }

    @Override
    public int getPosition() {
        return this.value;
    }
}
