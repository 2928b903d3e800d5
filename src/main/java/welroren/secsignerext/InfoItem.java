package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The title and text under which a notification is shown in the user's list of notices.
 */
public class InfoItem {

    private final String title;
    private final String message;

    public InfoItem(@NotNull String title, @NotNull String message) {
        this.title = title;
        this.message = message;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @NotNull
    public String getMessage() {
        return message;
    }
}
