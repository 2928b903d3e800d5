/*
 * Exposes an archived-mail search as a named tool, with a description and a list of string
 * parameters. The enum-typed parameters list their allowed names. The handler validates the query,
 * converts its criteria into SearchCriteria, and asks the email knowledge service for matching
 * archived mails. It then loads each distinct thread once and collects the stored analysis JSON
 * strings. Checked service and repository exceptions are rethrown wrapped in
 * UncheckedWrapperException, because a Function cannot throw checked exceptions.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.secpki.bo.ArchMailThread;
import welroren.secpki.bo.ArchivedMail;

public class EmailSearchTool implements ManualTool
{
  @Override
  public String getName()
  {
    return "queryEmails";
  }

  @Override
  public String getDescription()
  {
    // The text tells the consumer of the tool to answer in running text, without formatting or
    // tables.
    return "Durchsucht archivierte E-Mails anhand von Thread-, Event- und Topic-Kriterien. Die Antwort enthält die Thread-Analyse-JSONs (inklusive Summary und Events). Nutze dieses Tool bei Fragen zu vergangenen E-Mails, Vorfällen, Entscheidungen oder Themen."
        + "Verwende keine Textformatierungen oder Tabellen bei deiner Antwort sondern verarbeite es zu einem Fließtext.";
  }

  @Override
  public List<ToolParameter> getParameters()
  {
    // Every parameter is a STRING with false as its last argument, and dates are passed as text in
    // the formats the descriptions name.
    List<ToolParameter> params = new ArrayList<>();
    // @formatter:off
    params.add(new ToolParameter("fromEmail",  "E-Mail-Adresse des Absenders (z.B. 'mueller@acme.de')", ParamType.STRING, false));
    params.add(new ToolParameter("fromDomain", "Domain des Absenders (z.B. 'acme.de'). Nutze dies um alle Emails eines Kunden/Partners zu finden.", ParamType.STRING, false));
    params.add(new ToolParameter("toEmail",    "Empfängeradresse (To/Cc/Bcc), z.B. 'support@firma.de'.", ParamType.STRING, false));
    params.add(new ToolParameter("toDomain",   "Empfängerdomain, z.B. 'firma.de'.", ParamType.STRING, false));
    params.add(new ToolParameter("mailSubject", "Teilstring im Betreff der E-Mail.", ParamType.STRING, false));
    params.add(new ToolParameter("fromDate",   "Emails ab diesem Datum (YYYY-MM-DD). Nutze für zeitliche Eingrenzungen wie 'letzte Woche', 'letzten Monat'.", ParamType.STRING, false));
    params.add(new ToolParameter("toDate",     "Emails bis zu diesem Datum (YYYY-MM-DD).", ParamType.STRING, false));
 
    // Allowed values come from quotedEnumNames, so adding an enum constant updates the
    // description. Example: for EmailType the text ends with 'INCIDENT', 'DECISION', 'ESCALATION'.
    params.add(new ToolParameter("primaryType",   "Haupttyp der Email: " + quotedEnumNames(EmailType.class), ParamType.STRING, false));
    params.add(new ToolParameter("priority",      "Prioritätslevel: " + quotedEnumNames(PriorityLevel.class), ParamType.STRING, false));
    params.add(new ToolParameter("sentiment",     "Stimmung des Absenders: " + quotedEnumNames(Sentiment.class), ParamType.STRING, false));
    params.add(new ToolParameter("eventType",     "Typ eines Thread-Events: " + quotedEnumNames(ThreadEventType.class), ParamType.STRING, false));
    params.add(new ToolParameter("eventStatus",   "Status eines Thread-Events: " + quotedEnumNames(EventStatus.class), ParamType.STRING, false));
    params.add(new ToolParameter("eventTitle",    "Titel eines Thread-Events (Teilstring möglich).", ParamType.STRING, false));
    // eventSeverity reuses PriorityLevel, so it offers the same four values as priority.
    params.add(new ToolParameter("eventSeverity", "Schweregrad eines Thread-Events: " + quotedEnumNames(PriorityLevel.class), ParamType.STRING, false));
    params.add(new ToolParameter("eventTimestampFrom", "Event-Zeitpunkt ab diesem Datum/Zeitpunkt (z.B. YYYY-MM-DD oder ISO-Datetime).", ParamType.STRING, false));
    params.add(new ToolParameter("eventTimestampTo",   "Event-Zeitpunkt bis zu diesem Datum/Zeitpunkt (z.B. YYYY-MM-DD oder ISO-Datetime).", ParamType.STRING, false));
    params.add(new ToolParameter("topic",         "Themenname aus der Topic-Klassifikation (z.B. 'Performance', 'Modul XYZ', 'API Integration').", ParamType.STRING, false));
    params.add(new ToolParameter("category",      "Topic-Kategorie: " + quotedEnumNames(TopicCategory.class), ParamType.STRING, false));
    params.add(new ToolParameter("keyword",        "Stichwort-Suche (Teilstring möglich). Durchsucht LLM-extrahierte Stichwörter "
        + "wie Fachbegriffe, Produktnamen, Personennamen, Firmennamen. Nutze dies als erstes bei freien Suchanfragen. "
        + "Verwende priorisiert einzelne Wörter. Mehrere Stichwörter kommasepariert möglich (z.B. 'Server,Datenbank') – werden per OR verknüpft.", ParamType.STRING, false));
    // @formatter:on 
    return params;
  }

  @Override
  public Function<ManualQuery, String> getHandler()
  {
    return query ->
    {
      // Validation runs before any criteria mapping or service call.
      validateQuery(query);
      // The query criteria are converted into a fresh SearchCriteria, which is the form the
      // service takes.
      SearchCriteria sc = CriteriaMapper.convertTOToBO(query.getCriteria(), new SearchCriteria());

      List<ArchivedMail> archivedMails;
      try
      {
        // The request scope is ensured before the service is used, in the same way PatternPage
        // does before registering request-scoped objects.
        ServiceLocator.getInstance().ensureRequestScope();
        // The query's org id and user id are passed together with the criteria.
        archivedMails = ServiceLocator.getInstance().getEmailKnowledgeService().queryArchivedMails(query.getOrgId(), query.getUserId(), sc);
      }
      catch (ServiceException e)
      {
        throw new UncheckedWrapperException(e);
      }

      List<String> analysisJsons = new ArrayList<>();

      try
      {
        ArchMailThreadRepository aMailThRepo = ServiceLocator.getInstance().resolve(ArchMailThreadRepository.class);
        // Several mails can share one thread. Null thread ids are dropped, and distinct keeps
        // first-seen order, so each thread is fetched once. Example: ids [7, null, 7, 9] give [7,
        // 9].
        List<Long> uniqueThreadIds = archivedMails.stream().map(ArchivedMail::getArchMailThreadId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        for (Long threadId : uniqueThreadIds)
        {
          ArchMailThread thread = aMailThRepo.findById(threadId);
          // Threads that are not found or have no analysis are skipped, so the result can hold
          // fewer entries than there are threads, or none at all.
          if (thread == null)
          {
            continue;
          }
          if (thread.getAnalysisJson() == null)
          {
            continue;
          }
          analysisJsons.add(new String(thread.getAnalysisJson()));
        }
      }
      catch (SecSignException e)
      {
        throw new UncheckedWrapperException(e);
      }
      // The analysis strings, one per thread in first-seen order, are serialized by JsonUtil as
      // the handler's result.
      return JsonUtil.toJson(analysisJsons, false);
    };
  }

  /**
   * Example: for PriorityLevel it returns 'CRITICAL', 'HIGH', 'MEDIUM', 'LOW'. The names keep
   * declaration order, are single-quoted and are joined by a comma and a space.
   */
  public static String quotedEnumNames(final Class<? extends Enum<?>> cls)
  {

    return Arrays.stream(cls.getEnumConstants()).map(Enum::name).map(n -> '\'' + n + '\'').collect(Collectors.joining(", "));
  }

  /**
   * Example: for Sentiment it returns POSITIVE|NEUTRAL|CONCERNED|FRUSTRATED|ANGRY.
   */
  public static String enumNamesJoined(final Class<? extends Enum<?>> cls)
  {
    return Arrays.stream(cls.getEnumConstants()).map(Enum::name).collect(Collectors.joining("|"));
  }

  /**
   * The constant names appear verbatim in the parameter descriptions, so renaming a constant
   * changes the values the tool advertises.
   */
  public enum EmailType
  {
    INCIDENT,
    DECISION,
    ESCALATION,
  }

  public enum ThreadEventType
  {
    DECISION,
    WORKAROUND,
    INCIDENT,
    REQUIREMENT,
    CONTRACTCLAUSE,
    PROCESSCHANGE,
  }

  public enum TopicCategory
  {
    PRODUCTCOMPONENT,
    TECHNICALISSUE,
    BUSINESSPROCESS,
    CONTRACTTERM,
    FEATURE,
    INTEGRATION,
  }

  public enum Sentiment
  {
    POSITIVE,
    NEUTRAL,
    CONCERNED,
    FRUSTRATED,
    ANGRY,
  }

  public enum PriorityLevel
  {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
  }

  public enum EventStatus
  {
    RESOLVED,
    ACTIVE,
    APPROVED,
    REPORTED,
    PENDING,
    BLOCKED,
  }
}
