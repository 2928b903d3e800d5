package welroren.secsignerext;

import java.io.IOException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the matches of patterns in a text, one pass per call, by what a function makes of each
 * matched text; tags and anchors ({@code <a>…</a>}) are kept as they are.
 */
class RegexReplacer
{
  @NotNull
  private String result;


  RegexReplacer(@NotNull String text)
  {
    result = text;
  }


  /**
   * @throws IOException declared for replacers that stream the text; this one works in memory
   */
  void replaceAll(@NotNull Pattern pattern, @NotNull Function<String, String> replacement) throws IOException
  {
    Matcher m = Pattern.compile("((?is:<a\\b.*?</a>)|<[^>]*>)|" + pattern.pattern(), pattern.flags()).matcher(result);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? m.group() : replacement.apply(m.group())));
    }
    m.appendTail(sb);
    result = sb.toString();
  }


  @NotNull
  String getResult()
  {
    return result;
  }
}
