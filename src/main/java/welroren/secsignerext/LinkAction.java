package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * A link a notification offers its reader: the URL to follow and the translation key of its label.
 */
public class LinkAction implements HelpLink {

    private final String url;
    private final String labelKey;

    public LinkAction(@NotNull String url, @NotNull String labelKey) {
        this.url = url;
        this.labelKey = labelKey;
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @NotNull
    public String getLabelKey() {
        return labelKey;
    }
}
