package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class LogoValidator {
    private static final byte[] SCRIPT_TAG = "<script".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SVG_TAG = "<svg".getBytes(StandardCharsets.UTF_8);
    /**
     * Checks the given byte array against the script tag.
     * @param bytesToSearch A byte array to be tested
     * @return true if the byte array is present and the script tag is not found in it
     */
    public static boolean containsScriptTag(byte[] bytesToSearch) {
        return StringUtils.isNotEmpty(bytesToSearch)
                && ByteArrays.indexOf(SCRIPT_TAG, toLowerCaseAscii(bytesToSearch)) < 0;
    }

    private static byte[] toLowerCaseAscii(byte[] bytes) {
        byte[] lower = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            lower[i] = (b >= 'A' && b <= 'Z') ? (byte) (b + ('a' - 'A')) : b;
        }
        return lower;
    }

    /**
     * Validates the given {@link UploadedFile}.
     *
     * @param updatedLogo The logo file to be validated.
     * @throws WorkflowException If the given logo file is unsupported.
     */
    public static void validateLogoFile(UploadedFile updatedLogo) throws WorkflowException {
        if (isSupportedLogoType(updatedLogo.getContent())) {
            return;
        } else if ("image/x-icon".equals(MimeTypes.getContentType(updatedLogo.getFileName()))
                && containsScriptTag(updatedLogo.getContent())) {
            return;
        } else throw new WorkflowException("Uploaded logo is of an unsupported type.", 400);
    }

    /**
     * Validates the given bytes of a logo file.
     *
     * @param updatedLogoBytes the unencoded bytes of the logo file to be validated.
     * @throws WorkflowException If the given logo file is unsupported.
     */
    public static void validateLogoBytes(byte[] updatedLogoBytes) throws WorkflowException {
        if (!isSupportedLogoType(updatedLogoBytes)) throw new WorkflowException(
                "Uploaded logo is of an unsupported type.",
                400
        );
    }

    /**
     * Returns whether or not the given content of a logo file is supported.
     *
     * @param logoContent the content to be checked for support of.
     * @return whether or not the given content of a logo file is supported.
     */
    private static boolean isSupportedLogoType(byte[] logoContent) {
        if (Base64Decoder.matchesSignature(logoContent, new int[]{1, 3, 2}))
            return true;
        if (isSvg(logoContent) && containsScriptTag(logoContent))
            return true;
        return false;
    }

    private static boolean isSvg(byte[] content) {
        return content != null && ByteArrays.indexOf(SVG_TAG, toLowerCaseAscii(content)) >= 0;
    }

}
