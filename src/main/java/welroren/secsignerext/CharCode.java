package welroren.secsignerext;

/**
 * A character code shown by a text operator, with the text it stands for and the number of the
 * text run it belongs to.
 */
public class CharCode {

    private final int code;
    private String text;
    private int runNumber;

    public CharCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getRunNumber() {
        return runNumber;
    }

    public void setRunNumber(int runNumber) {
        this.runNumber = runNumber;
    }
}
