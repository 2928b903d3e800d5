/*
 * Query and update helpers for archived mails, each built by filling a fresh ArchivedMail pattern
 * and passing it to exists, findMatching, update or deleteByExample. Lookups set only the fields
 * that select rows, and updates carry their new values in a second entity. Search goes through
 * createQueryPattern, which pins the org and then hands the same pattern to six static filter
 * steps. Five of these steps attach a related table only when one of their criteria is set. Thread
 * assignment writes archMailThreadId, the column that the thread, event, topic and keyword joins
 * rely on.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ArchMailKeyword;
import welroren.secpki.bo.ArchMailRecip;
import welroren.secpki.bo.ArchMailRef;
import welroren.secpki.bo.ArchMailThrEvent;
import welroren.secpki.bo.ArchMailThread;
import welroren.secpki.bo.ArchMailTopic;
import welroren.secpki.bo.ArchivedMail;

public interface ArchivedMailRepository extends EntityRepository<ArchivedMail> {
    default boolean existsByMessageId(
            @NotNull final Long orgId,
            @NotNull final String messageId
    ) throws SecSignException {
        // An empty messageId is rejected before any query; the pattern then pairs it with orgId,
        // so only that org's mails count.
        if (StringUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("ArchivedMailRepository.getByMessageId: messageId cannot be empty");
        }
        final ArchivedMail archivedMail = new ArchivedMail();
        archivedMail.setOrgId(orgId);
        archivedMail.setMessageId(messageId);
        return this.exists(archivedMail);
    }

    default long deleteAllForOrg(
            @NotNull final Long orgId
    ) throws SecSignException {
        Objects.requireNonNull(orgId, "ArchivedMailRepository.deleteAllForOrg: orgId must not be null");
        // Only orgId is set, so the pattern selects by org alone; the return value is the count
        // that deleteByExample reports.
        final ArchivedMail queryPattern = new ArchivedMail();
        queryPattern.setOrgId(orgId);
        return this.deleteByExample(queryPattern);
    }

    @NotNull
    default List<ArchivedMail> findByMessageId(
            @NotNull final Long orgId,
            @NotNull final String messageId
    ) throws SecSignException {
        // Unlike existsByMessageId, an empty messageId passes here; only null is rejected, and the
        // result is whatever findMatching lists for that org and id.
        Objects.requireNonNull(orgId, "ArchivedMailRepository.findByMessageId: orgId must not be null");
        Objects.requireNonNull(messageId, "ArchivedMailRepository.findByMessageId: messageId must not be null");
        final ArchivedMail queryPattern = new ArchivedMail();
        queryPattern.setOrgId(orgId);
        queryPattern.setMessageId(messageId);
        return this.findMatching(queryPattern);
    }

    @NotNull
    default List<ArchivedMail> findByInReplyTo(
            @NotNull final Long orgId,
            @NotNull final String inReplyTo
    ) throws SecSignException {
        Objects.requireNonNull(orgId, "ArchivedMailRepository.findByInReplyTo: orgId must not be null");
        Objects.requireNonNull(inReplyTo, "ArchivedMailRepository.findByInReplyTo: inReplyTo must not be null");
        final ArchivedMail queryPattern = new ArchivedMail();
        queryPattern.setOrgId(orgId);
        queryPattern.setInreplyto(inReplyTo);
        return this.findMatching(queryPattern);
    }

    @NotNull
    default List<ArchivedMail> findByReferenceMessageId(
            @NotNull final Long orgId,
            @NotNull final String messageId
    ) throws SecSignException {
        Objects.requireNonNull(orgId, "ArchivedMailRepository.findByReferenceMessageId: orgId must not be null");
        Objects.requireNonNull(messageId, "ArchivedMailRepository.findByReferenceMessageId: messageId must not be null");
        // The mail pattern carries only orgId; the message id goes on the joined ArchMailRef
        // instead, so mails are found by a reference they hold, not by their own messageId.
        final ArchivedMail queryPattern = new ArchivedMail();
        queryPattern.setOrgId(orgId);

        final ArchMailRef archMailRef = new ArchMailRef();
        archMailRef.setSelectListPattern(new ArchMailRef());
        archMailRef.setMessageId(messageId);
        try {
            // Both sides join on archivedMailId; a ConditionException from building the join is
            // rethrown as SecSignException naming the message id.
            queryPattern.addJoin(archMailRef, new String[]{"archivedMailId"}, new String[]{"archivedMailId"});
        } catch (ConditionException e) {
            throw new SecSignException("Error while trying to find ArchivedMail by reference message id " + messageId, e);
        }
        return this.findMatching(queryPattern);
    }

    default void setThreadId(
            @NotNull final Long archivedMailId,
            @NotNull final Long archMailThreadId
    ) throws SecSignException {
        Objects.requireNonNull(archivedMailId, "ArchivedMailRepository.setThreadId: archivedMailId must not be null");
        Objects.requireNonNull(archMailThreadId, "ArchivedMailRepository.setThreadId: archMailThreadId must not be null");
        // The pattern selects one mail by its id alone, and newValues carries only the thread id,
        // the single column to change.
        final ArchivedMail queryPattern = new ArchivedMail();
        queryPattern.setId(archivedMailId);
        final ArchivedMail newValues = new ArchivedMail();
        newValues.setArchMailThreadId(archMailThreadId);
        this.update(queryPattern, newValues);
    }

    default void setThreadIds(
            @NotNull final Set<Long> archivedMailIds,
            @NotNull final Long archMailThreadId
    ) throws SecSignException {
        Objects.requireNonNull(archivedMailIds, "ArchivedMailRepository.setThreadId(list): archivedMailIds must not be null");
        Objects.requireNonNull(archMailThreadId, "ArchivedMailRepository.setThreadId(list): archMailThreadId must not be null");
        // The checks run in order: an empty set is a no-op, more than 1000 ids are rejected (1000
        // passes, 1001 fails), and any null id is rejected, all before the pattern is built.
        if (archivedMailIds.isEmpty()) {
            return;
        }
        if (archivedMailIds.size() > 1000) {
            throw new SecSignException("ArchivedMailRepository.setThreadId(list): archivedMailIds must not contain more than 1000 ids");
        }
        if (archivedMailIds.stream().anyMatch(Objects::isNull)) {
            throw new SecSignException("ArchivedMailRepository.setThreadId(list): archivedMailIds must not contain null values");
        }
        // No orgId is set here; only the IN condition on archivedMailId selects the rows.
        final ArchivedMail queryPattern = new ArchivedMail();

        final ArchivedMail newValues = new ArchivedMail();
        newValues.setArchMailThreadId(archMailThreadId);
        // The IN condition on archivedMailId is added inside the try, so a ValidationException
        // raised by it or by update is rethrown as SecSignException listing the ids.
        try {
            //noinspection unchecked
            queryPattern.addCondition("archivedMailId", Entity.IN, archivedMailIds);
            this.update(queryPattern, newValues);
        } catch (ValidationException e) {
            throw new SecSignException("Error while trying to update thread ids for ArchivedMail ids " + archivedMailIds, e);
        }
    }

    @NotNull
    default List<ArchivedMail> findNotAnalyzed(
            @NotNull final Long orgId
    ) throws SecSignException {
        Objects.requireNonNull(orgId, "ArchivedMailRepository.findNotAnalyzed:  must not be null");
        final ArchivedMail queryPattern = new ArchivedMail();
        queryPattern.setOrgId(orgId);
        try {
            // An IS_NULL condition with a null operand selects the org's mails that have no
            // archMailThreadId yet, the column that setThreadId and setThreadIds fill.
            queryPattern.addCondition("archMailThreadId", Entity.IS_NULL, null);
        } catch (ColumnNotFoundException | ConditionException e) {
            throw new SecSignException("Error while trying to build pattern to get ArchivedMails without thread id", e);
        }
        return this.findMatching(queryPattern);
    }

    /**
     * Create and populate a mail specification from the given searching criteria.
     */
    @NotNull
    default ArchivedMail createQueryPattern(@NotNull final Long orgId, @NotNull final SearchCriteria query)
            throws ValidationException {
        // Both arguments must be non-null, but the criteria may leave every field empty; then no
        // step adds anything and the pattern filters on orgId alone.
        Objects.requireNonNull(orgId, "ArchivedMailRepository.createQueryPattern: orgId must not be null");
        Objects.requireNonNull(query, "ArchivedMailRepository.createQueryPattern: query must not be null");

        final ArchivedMail mailPattern = new ArchivedMail();
        mailPattern.setOrgId(orgId);
        // The steps run in this order on the same pattern: the first adds plain column conditions
        // and each later one may add a join, so one query can touch up to six tables.
        applyBasicFilters(mailPattern, query);
        applyThreadFilters(mailPattern, query);
        applyRecipientFilters(mailPattern, query);
        applyEventFilters(mailPattern, query);
        applyTopicFilters(mailPattern, query);
        applyKeywordFilters(mailPattern, query);

        return mailPattern;
    }

    /**
     * Create an Example ArchivedMail object.
     */
    @NotNull
    default ArchivedMail createExampleMail() {
        // Fills each of these fields with a fixed placeholder of its type, such as 1L for ids, the
        // epoch for mailDate and false for indexed.
        final ArchivedMail archivedMail = new ArchivedMail();
        archivedMail.setRecordId(1L);
        archivedMail.setOrgId(1L);
        archivedMail.setMessageId("");
        archivedMail.setInreplyto("");
        archivedMail.setReversePath("");
        archivedMail.setMailfrom("");
        archivedMail.setMailFromUserIdId(1L);
        archivedMail.setMailDate(new Date(0));
        archivedMail.setSubject("");
        archivedMail.setIndexed(false);
        archivedMail.setArchMailThreadId(1L);
        return archivedMail;
    }

    /**
     * Returns the count that update reports for this org and sender user.
     */
    default long updateMailFromUser(
            @NotNull final Long orgId,
            @NotNull final Long deletedUserId
    ) throws SecSignException {
        // set the sender's user fk id to null on all matching mails
        final ArchivedMail queryPattern = new ArchivedMail();
        // Both values select rows together: mails of this org whose sender user id is the given
        // one.
        queryPattern.setOrgId(orgId);
        queryPattern.setMailFromUserIdId(deletedUserId);
        final ArchivedMail newValues = new ArchivedMail();
        // Casting the null literal to Long selects the Long-typed setter; the same column is also
        // named in setNullColumns alongside the null value.
        newValues.setMailFromUserIdId((Long) null);
        newValues.setNullColumns(new String[]{"mailFromUserIdId"});
        return this.update(queryPattern, newValues);
    }

    /**
     * Apply all basic filters that can be applied without joining with other tables.
     *
     * @param mail      the ArchivedMail to apply the criteria to
     * @param criteria  the criteria
     * @throws ValidationException  when trying to set invalid filtering criteria
     */
    static void applyBasicFilters(
            @NotNull final ArchivedMail mail,
            @NotNull final SearchCriteria criteria
    ) throws ValidationException {
        // Both date bounds are inclusive, so setting From and To to the same instant matches mails
        // at exactly that instant.
        if (criteria.getMailDateFrom() != null) {
            mail.addCondition("mailDate", Entity.GREATER_EQUAL, criteria.getMailDateFrom());
        }
        if (criteria.getMailDateTo() != null) {
            mail.addCondition("mailDate", Entity.LESS_EQUAL, criteria.getMailDateTo());
        }
        if (StringUtils.isNotEmpty(criteria.getMailFrom())) {
            // Applying LOWER to the column and lowercasing the input makes the match
            // case-insensitive, and the surrounding % signs make it a substring match, so Alice
            // becomes %alice%.
            mail.setOperator("mailFrom", Entity.LOWER);
            mail.addCondition("mailFrom", Entity.LIKE, "%" + criteria.getMailFrom().toLowerCase() + "%");
        }
        if (StringUtils.isNotEmpty(criteria.getMailFromDomain())) {
            mail.setOperator("mailFrom", Entity.LOWER);
            // The domain pattern puts @ before the value, so Dom becomes %@dom%; when a sender is
            // also given, this is a second condition on the same column.
            mail.addCondition("mailFrom", Entity.LIKE, "%@" + criteria.getMailFromDomain().toLowerCase() + "%");
        }
        if (StringUtils.isNotEmpty(criteria.getSubject())) {
            mail.setOperator("subject", Entity.LOWER);
            mail.addCondition("subject", Entity.LIKE, "%" + criteria.getSubject().toLowerCase() + "%");
        }
    }

    /**
     * Apply thread filters to the ArchivedMail mail pattern and join with the thread table.
     *
     * @param mail      the ArchivedMail to apply the criteria to
     * @param criteria  the criteria
     * @throws ConditionException  when trying to set invalid filtering criteria
     */
    static void applyThreadFilters(
            @NotNull final ArchivedMail mail,
            @NotNull final SearchCriteria criteria
    ) throws ConditionException {
        // The template collects thread criteria as exact values, and joinTables records whether
        // any was set; with none set, no join is added.
        final ArchMailThread threadTemplate = new ArchMailThread();
        boolean joinTables = false;
        if (StringUtils.isNotEmpty(criteria.getPrimaryType())) {
            // Only non-empty strings count, so an empty primaryType neither filters nor triggers
            // the join.
            threadTemplate.setPrimaryType(criteria.getPrimaryType());
            joinTables = true;
        }
        if (StringUtils.isNotEmpty(criteria.getPriority())) {
            threadTemplate.setPriority(criteria.getPriority());
            joinTables = true;
        }
        if (StringUtils.isNotEmpty(criteria.getSentiment())) {
            threadTemplate.setSentiment(criteria.getSentiment());
            joinTables = true;
        }

        if (joinTables) {
            // The table name is set before joining on archMailThreadId, with an empty
            // ArchMailThread as the select-list pattern.
            threadTemplate.setTableName("ArchMailThread");
            threadTemplate.setSelectListPattern(new ArchMailThread());
            mail.addJoin(threadTemplate, new String[]{"archMailThreadId"}, new String[]{"archMailThreadId"});
        }
    }

    /**
     * Apply recipient filters to the ArchivedMail mail pattern and join with the ArchMailRecip table.
     *
     * @param mail      the ArchivedMail to apply the criteria to
     * @param criteria  the criteria
     * @throws ValidationException  when trying to set invalid filtering criteria
     */
    static void applyRecipientFilters(
            @NotNull final ArchivedMail mail,
            @NotNull final SearchCriteria criteria
    ) throws ValidationException {
        final ArchMailRecip recipTemplate = new ArchMailRecip();
        boolean joinTables = false;
        if (StringUtils.isNotEmpty(criteria.getRecipient())) {
            recipTemplate.setOperator("recipient", Entity.LOWER);
            // The recipient and domain conditions sit on one template, so both LIKE conditions
            // land on the same joined recipient table.
            recipTemplate.addCondition("recipient", Entity.LIKE, "%" + criteria.getRecipient().toLowerCase() + "%");
            joinTables = true;
        }
        if (StringUtils.isNotEmpty(criteria.getRecipientDomain())) {
            recipTemplate.setOperator("recipient", Entity.LOWER);
            recipTemplate.addCondition("recipient", Entity.LIKE, "%@" + criteria.getRecipientDomain().toLowerCase() + "%");
            joinTables = true;
        }
        if (joinTables) {
            recipTemplate.setSelectListPattern(new ArchMailRecip());
            // Recipients join per mail on archivedMailId, unlike the thread-level tables, which
            // join on archMailThreadId.
            mail.addJoin(recipTemplate, new String[]{"archivedMailId"}, new String[]{"archivedMailId"});
        }
    }

    /**
     * Apply mail thread event filters to the ArchivedMail mail pattern and join with the ArchMailThrEvent table.
     *
     * @param mail      the ArchivedMail to apply the criteria to
     * @param criteria  the criteria
     * @throws ValidationException  when trying to set invalid filtering criteria
     */
    static void applyEventFilters(
            @NotNull final ArchivedMail mail,
            @NotNull final SearchCriteria criteria
    ) throws ValidationException {
        final ArchMailThrEvent eventTemplate = new ArchMailThrEvent();
        boolean joinTables = false;
        if (StringUtils.isNotEmpty(criteria.getEventType())) {
            // Type, status and severity are exact matches set through setters; only the title is a
            // lowercase substring match.
            eventTemplate.setType(criteria.getEventType());
            joinTables = true;
        }
        if (StringUtils.isNotEmpty(criteria.getEventStatus())) {
            eventTemplate.setStatus(criteria.getEventStatus());
            joinTables = true;
        }
        if (StringUtils.isNotEmpty(criteria.getEventTitle())) {
            eventTemplate.setOperator("title", Entity.LOWER);
            // Adding the char '%' to a String concatenates, so a title of Outage yields the
            // pattern %outage%.
            eventTemplate.addCondition("title", Entity.LIKE, '%' + criteria.getEventTitle().toLowerCase() + '%');
            joinTables = true;
        }
        if (StringUtils.isNotEmpty(criteria.getEventSeverity())) {
            eventTemplate.setSeverity(criteria.getEventSeverity());
            joinTables = true;
        }
        if (criteria.getTimestampFrom() != null) {
            // The timestamp bounds are inclusive, as with mailDate.
            eventTemplate.addCondition("timestamp", Entity.GREATER_EQUAL, criteria.getTimestampFrom());
            joinTables = true;
        }
        if (criteria.getTimestampTo() != null) {
            eventTemplate.addCondition("timestamp", Entity.LESS_EQUAL, criteria.getTimestampTo());
            joinTables = true;
        }
        if (joinTables) {
            eventTemplate.setTableName("ArchMailThrEvent");
            eventTemplate.setSelectListPattern(new ArchMailThrEvent());
            // Events are matched through archMailThreadId, so the event conditions apply to the
            // mail's thread rather than to the mail itself.
            mail.addJoin(eventTemplate, new String[]{"archMailThreadId"}, new String[]{"archMailThreadId"});
        }
    }

    /**
     * Apply topic filters to the ArchivedMail mail pattern and join with the ArchMailTopic table.
     *
     * @param mail      the ArchivedMail to apply the criteria to
     * @param criteria  the criteria
     * @throws ValidationException  when trying to set invalid filtering criteria
     */
    static void applyTopicFilters(
            @NotNull final ArchivedMail mail,
            @NotNull final SearchCriteria criteria
    ) throws ValidationException {
        final ArchMailTopic topicTemplate = new ArchMailTopic();
        boolean joinTables = false;
        if (StringUtils.isNotEmpty(criteria.getTopic())) {
            topicTemplate.setOperator("topic", Entity.LOWER);
            // Topic names match as lowercase substrings, while the category must equal the given
            // value.
            topicTemplate.addCondition("topic", Entity.LIKE, '%' + criteria.getTopic().toLowerCase() + '%');
            joinTables = true;
        }
        if (StringUtils.isNotEmpty(criteria.getTopicCategory())) {
            topicTemplate.setCategory(criteria.getTopicCategory());
            joinTables = true;
        }
        if (joinTables) {
            // No table name is set here, unlike the thread and event joins; the join is on
            // archMailThreadId.
            topicTemplate.setSelectListPattern(new ArchMailTopic());
            mail.addJoin(topicTemplate, new String[]{"archMailThreadId"}, new String[]{"archMailThreadId"});
        }
    }

    /**
     * Apply keyword filters to the ArchivedMail mail pattern and join with the ArchMailKeyword table.
     *
     * @param mail      the ArchivedMail to apply the criteria to
     * @param criteria  the criteria
     * @throws ValidationException  when trying to set invalid filtering criteria
     */
    static void applyKeywordFilters(
            @NotNull final ArchivedMail mail,
            @NotNull final SearchCriteria criteria
    ) throws ValidationException {
        // An empty keywords string adds nothing, not even the join.
        if (StringUtils.isEmpty(criteria.getKeywords())) {
            return;
        }

        final ArchMailKeyword keyword = new ArchMailKeyword();
        // split drops trailing empty parts: 'a,' gives one part and takes the single-keyword
        // branch, while ',' gives none, so the loop adds no condition and only the join is added.
        final String[] keywordParts = criteria.getKeywords().split(",");
        if (keywordParts.length == 1) {
            keyword.setOperator("keyword", Entity.LOWER);
            // The lone part is trimmed and lowercased, so ' Urgent ' becomes %urgent%.
            keyword.addCondition("keyword", Entity.LIKE, '%' + keywordParts[0].trim().toLowerCase() + '%');
        } else {
            for (String k: keywordParts) {
                final String trimmedKeyword = k.trim();
                // Blank parts are skipped, and every other part becomes its own template attached
                // with addOrCondition, so 'invoice, ,Tax' yields the alternatives %invoice% and
                // %tax%.
                if (StringUtils.isNotEmpty(trimmedKeyword)) {
                    final ArchMailKeyword innerKeyword = new ArchMailKeyword();
                    innerKeyword.setOperator("keyword", Entity.LOWER);
                    innerKeyword.addCondition("keyword", Entity.LIKE, '%' + trimmedKeyword.toLowerCase() + '%');
                    keyword.addOrCondition(innerKeyword);
                }
            }
        }
        keyword.setSelectListPattern(new ArchMailKeyword());
        // The keyword template joins on archMailThreadId with an empty select-list pattern, like
        // the topic join.
        mail.addJoin(keyword, new String[]{"archMailThreadId"}, new String[]{"archMailThreadId"});
    }
}
