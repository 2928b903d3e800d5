package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Application-wide values that mail texts can use as placeholders.
 */
public final class AppConfig
{
  private AppConfig()
  {
  }


  /**
   * @return "%SERVER_HOST%" to the name of this server's host
   */
  @NotNull
  public static Map<String, String> getVariables()
  {
    return Map.of("%SERVER_HOST%", UrlHelper.getHostName());
  }
}
