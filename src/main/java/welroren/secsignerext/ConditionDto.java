package welroren.secsignerext;

import java.io.Serial;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

/**
 * One e-mail encryption condition as the client edits it: id (null for a new one), pattern,
 * action and value.
 */
public class ConditionDto extends TransferObject {

    @Serial
    private static final long serialVersionUID = 1L;
    private Long id;
    private String pattern;
    private String action;
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** @return a new condition entity with this id, pattern, action and value */
    @NotNull
    public EmailEncrCon toEmailEncrCon() {
        EmailEncrCon con = new EmailEncrCon();
        con.setId(id);
        con.setPattern(pattern);
        con.setAction(action);
        con.setValue(value);
        return con;
    }
}
