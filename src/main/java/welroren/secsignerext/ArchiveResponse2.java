/*
 * Field-less response type; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ArchiveResponse2 extends SecPKIResponse {
    private static final long serialVersionUID = 20250814001L;

    public ArchiveResponse2() {
    }

    public ArchiveResponse2(int result, String errors) {
        super(result, errors);
    }
}
