/*
 * Builds CSS for an org's theme: the email styling variables taken from a SupportInfo, and
 * @font-face rules for the theme's fonts. getEmailGroupCss and getEmailGroupCssVariables each
 * rebuild the email CSS from scratch. The first renders it as full CSS under the "root" selector,
 * and the second returns only the variable map. Each variable takes the SupportInfo's setting when
 * one is set, and otherwise the theme's own value for that variable.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeFont;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ThemeCssGenerator {
  @Injected
  private LocalizerFactory localizerFactory;

  public String getEmailGroupCss(@NotNull SupportInfo supportInfo) {
    return buildEmailGroupCss(supportInfo).setSelector("root").getFullCss();
  }

  public Map<String, Object> getEmailGroupCssVariables(@NotNull SupportInfo supportInfo) {
    return buildEmailGroupCss(supportInfo).getVariables();
  }

  private final CssBuilder buildEmailGroupCss(@NotNull SupportInfo supportInfo) {
    Objects.requireNonNull(supportInfo, "Cannot create email group CSS snippet. EMailTheme is null.");
    // The theme is looked up by the SupportInfo's org, so the org id must be set.
    Long orgId = Objects.requireNonNull(supportInfo.getOrgId(), "Cannot create email group CSS snippet. OrgId of EMailTheme is null.");
    CssBuilder cssBuilder = CssBuilder.create();
    OrgTheme orgTheme = LocalizerFactory.getTheme(orgId);
    // A font face is added only when a font id is set and the theme resolves it to a font. The
    // face is tied to "--email-font-family".
    if (supportInfo.getFontId() != null) {
      OrgThemeFont font = orgTheme.getFont(supportInfo);
      if (font != null) {
        cssBuilder.addFontFace(FileUtils.getBaseName(font.getName()), font.getStyle(), font.getWeight(), orgTheme.getEncodedFontData(supportInfo), "--email-font-family");
      }
    }
    putCssVariable(cssBuilder, "--email-fontcolor", supportInfo.getFontColor(), orgTheme);
    putCssVariable(cssBuilder, "--email-font", supportInfo.getFontId(), orgTheme);
    putCssVariable(cssBuilder, "--email-fontsize", supportInfo.getFontSize(), orgTheme);
    putCssVariable(cssBuilder, "--email-alignment", supportInfo.getAlignment(), orgTheme);
    putCssVariable(cssBuilder, "--email-link-fontcolor", supportInfo.getLinkFontColor(), orgTheme);

    putCssVariable(cssBuilder, "--email-summary-fontcolor", supportInfo.getSummaryFontColor(), orgTheme);
    putCssVariable(cssBuilder, "--email-summary-fontsize", supportInfo.getSummaryFontSize(), orgTheme);
    putCssVariable(cssBuilder, "--email-summary-alignment", supportInfo.getSummaryAlignment(), orgTheme);

    putCssVariable(cssBuilder, "--email-footer-fontcolor", supportInfo.getFooterFontColor(), orgTheme);
    putCssVariable(cssBuilder, "--email-footer-fontsize", supportInfo.getFooterFontSize(), orgTheme);
    putCssVariable(cssBuilder, "--email-footer-alignment", supportInfo.getFooterAlignment(), orgTheme);

    putCssVariable(cssBuilder, "--email-summary-bg", supportInfo.getSummaryBackground(), orgTheme);
    putCssVariable(cssBuilder, "--email-bg", supportInfo.getBackground(), orgTheme);

    return cssBuilder;
  }

  // falls back to the theme's value of the variable when the setting is null
  private final void putCssVariable(CssBuilder cssBuilder, String name, Object setting, OrgTheme orgTheme) {
    // The theme value is fetched even when the setting is present. A set value is rendered with
    // toString, so a font size of 14 becomes "14", and a null setting takes the theme's value for
    // the same name.
    cssBuilder.addProperty(name, Objects.toString(setting, orgTheme.getCssVariable(name)));
  }

  public String getFontFaceCss(@NotNull Long orgId, boolean useStyleTag) {
    Objects.requireNonNull(orgId, "Cannot get css font faces. OrgId is null.");
    OrgTheme orgTheme = LocalizerFactory.getTheme(orgId);
    CssBuilder cssBuilder = CssBuilder.create();
    // Wraps the output in a style tag when the caller asks for it.
    if (useStyleTag) {
      cssBuilder.withStyleTag();
    }
    // A theme with an empty font list yields no faces.
    for (OrgThemeFont font : orgTheme.getFontList()) {
      // Every font of the theme becomes a face, named by FileUtils.getBaseName of the font name.
      cssBuilder.addFontFace(FileUtils.getBaseName(font.getName()), font.getStyle(), font.getWeight(), orgTheme.getEncodedFont(font));
    }
    return cssBuilder.getFontFaceCss();
  }
}
