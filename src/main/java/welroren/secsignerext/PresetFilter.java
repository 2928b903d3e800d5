package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflowPreset;

/**
 * Decides which workflow presets the dashboard menu shows and with which texts.
 */
public final class PresetFilter {

  private PresetFilter() {
  }

  /** @return whether the preset stays out of the menu: it has no menu item label to show */
  public static boolean isExcluded(@NotNull WorkflowPreset preset) {
    return StringUtils.isEmpty(preset.getMenuItemLabel());
  }

  /**
   * Presets keep their texts in one language, so the text is shown as stored in every language;
   * an empty text falls back to the preset's name.
   */
  @Nullable
  public static String localize(@NotNull WorkflowPreset preset, @Nullable String text, @Nullable String language) {
    return StringUtils.isEmpty(text) ? preset.getName() : text;
  }
}
