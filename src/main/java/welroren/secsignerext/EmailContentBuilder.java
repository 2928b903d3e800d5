/*
 * Produces mail text from two translation keys in the org's theme: an optional filter is applied
 * to both the subject and the body, and each registered supplier's text is appended after two line
 * breaks. EmailBuilder uses the result as the workflow content and uses getType as the pattern
 * type id.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class EmailContentBuilder
{
  private final String subjectKey;
  private final String bodyKey;
  private final int type;
  private final List<Supplier<String>> contentSuppliers = new LinkedList<>();
  private Function<String, String> contentFilter;


  public EmailContentBuilder(@NotNull String subjectKey, @NotNull String bodyKey, int type)
  {
    this.subjectKey = subjectKey;
    this.bodyKey = bodyKey;
    this.type = type;
  }
  
  
  public int getType()
  {
    return type;
  }
  
  
  public BaseWorkflowTO build(String language,  @NotNull Long orgId) throws WorkflowException
  {
    OrgTheme theme = ServiceLocator.getInstance().getLocalizerFactory().getTheme(orgId);
    
    String subject = theme.translate(subjectKey, language);
    String content = theme.translate(bodyKey, language);
    
    StringBuilder patternContent = new StringBuilder();
    // The filter applies to the translated subject and body only, not to the supplier texts added
    // below.
    if (contentFilter != null) {
      patternContent.append(contentFilter.apply(content));
      subject = contentFilter.apply(subject);
    }
    else {
      patternContent.append(content);
    }
    // Suppliers are called on every build, in the order they were added, so their text reflects
    // the state at build time.
    for (Supplier<String> supplier : contentSuppliers) {
      patternContent.append("<br>").append("<br>")
          .append(supplier.get());
    }
    
    BaseWorkflowTO pattern = new BaseWorkflowTO();
    // There is never a pattern kind, so the type id from getType stands in for it in EmailBuilder.
    pattern.setPatternKind((EMailPatternKind) null);
    pattern.setSubject(subject);
    pattern.setContent(
        patternContent.toString().getBytes(StandardCharsets.UTF_8)
    );
    
    return pattern;
  }


  public void addContent(@NotNull Supplier<String> contentSupplier)
  {
    Objects.requireNonNull(
        contentSupplier,
        "Cannot add content supplier. Content supplier is null."
    );
    contentSuppliers.add(contentSupplier);
  }


  public void setContentFilter(Function<String, String> contentFilter)
  {
    this.contentFilter = contentFilter;
  }
}
