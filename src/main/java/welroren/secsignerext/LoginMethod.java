/*
 * Maps the login methods to fixed integer codes 1 to 7 and back, and translates each method into
 * the usage-log type recorded for it. The support, single-step, alternate, name and description
 * queries all pass the code to LoginType, so the code is the key this enum shares with it.
 */
package welroren.secsignerext;

import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignIDUseType;

public enum LoginMethod {
    TWO_FACTOR(1),
    PASSWORD(2),
    TWO_STEP(3),
    MAIL_OTP_WITH_PW (4),
    TOTP_WITH_PW (5),
    FIDO_WITH_PW (6),
    FIDO(7);


    private final int code;

    LoginMethod(final int code) { this.code = code; }

    public int getCode() { return this.code; }

    /**
     * Scans the constants in declaration order. It returns null both for a null argument and for a
     * code that no constant carries, such as 0 or 8.
     */
    public static LoginMethod fromCode(final Integer code) {
        if (code == null)
            return null;

        for (final LoginMethod method: LoginMethod.values()) {
            if (code.intValue() == method.getCode())
                return method;
        }

        return null;
    }

    /**
     * The narrowed int is boxed and handled by the Integer overload. intValue keeps only the low
     * 32 bits, so 4294967297L resolves to TWO_FACTOR.
     */
    public static LoginMethod fromCode(final Long code) {
        if (code == null)
            return null;

        return LoginMethod.fromCode(code.intValue());
    }

    public boolean isSupportedByLoginType() {
        return LoginType.isSupported(this.code);
    }

    public boolean isSingleStepLoginType() {
        return LoginType.isSingleStep(this.code);
    }

    /**
     * Returns null when the code that LoginType gives back matches no constant.
     */
    public LoginMethod getAlternateMethod() {
        return LoginMethod.fromCode(LoginType.getAlternate(this.getCode()));
    }

    /**
     * TWO_FACTOR and TWO_STEP share the session-authentication type, and FIDO_WITH_PW and FIDO
     * share the FIDO type. Every constant's code has a case, so the null default is reached only
     * by a code that has none.
     */
    public SecSignIDUseType.UseType getSecSignIDUseType(){
        SecSignIDUseType.UseType loginMethod;
        switch(this.code) {
            case 1:
                loginMethod = SecSignIDUseType.UseType.USE_TYPE_AUTHENTICATE_SESSION;
                break;

            case 2:
                loginMethod = SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION;
                break;

            case 3:
                loginMethod = SecSignIDUseType.UseType.USE_TYPE_AUTHENTICATE_SESSION;
                break;

            case 4:
                loginMethod = SecSignIDUseType.UseType.USE_TYPE_EMAIL_OTP_AUTHENTICATION;
                break;

            case 5:
                loginMethod = SecSignIDUseType.UseType.USE_TYPE_TOTP_AUTHENTICATION;
                break;

            case 6:
                loginMethod = SecSignIDUseType.UseType.USE_TYPE_FIDO_AUTHENTICATION_FINISHED;
                break;

            case 7:
                loginMethod = SecSignIDUseType.UseType.USE_TYPE_FIDO_AUTHENTICATION_FINISHED;
                break;

            default:
                loginMethod = null;
                break;
        }
        return loginMethod;
    }

    public String getLoginTypeName() {
        return LoginType.getName(this.code);
    }

    public String getLoginTypeDescription() {
        return LoginType.getDescription(this.code);
    }
}
