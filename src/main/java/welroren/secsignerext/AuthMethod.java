/*
 * Maps each authentication method to a fixed integer code and back. fromCode throws
 * IllegalArgumentException for any code other than 0, 1 or 2, and a null code fails when it is
 * unboxed.
 */
package welroren.secsignerext;

public enum AuthMethod {
    USERNAME_PASSWORD(0),
    OAUTH(1),
    NO_AUTH(2);

    private final Integer code;
    AuthMethod(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    public static AuthMethod fromCode(Integer code) {
        switch (code) {
            case 0: return USERNAME_PASSWORD;
            case 1: return OAUTH;
            case 2: return NO_AUTH;
            default: throw new IllegalArgumentException("");
        }
    }
}
