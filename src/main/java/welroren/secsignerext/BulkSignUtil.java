package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.BlkSgnPStepSigner;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;

/**
 * Helpers of the bulk signature: signer lists read from CSV uploads and kept as index-aligned
 * lists under the keys "SecSignId", "E-Mail", "Vorname" and "Nachname", and the rows that tie the
 * documents and signers of a bulk signature together.
 */
public final class BulkSignUtil {

    /** The signer columns, in the order a CSV line without header gives them. */
    static final String[] SIGNER_KEYS = { "SecSignId", "E-Mail", "Vorname", "Nachname" };

    /** The keys of the session summary under which the imports keep their signers. */
    private static final String[] IMPORT_KEYS = { "importedFromCSV", "importedFromText", "importedFromSecSignID", "importedFromGroup" };

    private BulkSignUtil() {
    }

    /**
     * Reads the signers of a CSV file separated by ';' or ','. A first line that names the columns
     * decides their order; otherwise the columns are taken in the order of {@link #SIGNER_KEYS}.
     *
     * @throws ParseException a line has more columns than there are signer keys
     */
    @NotNull
    public static Map<String, List<String>> readSigners(@NotNull UploadedFile file) throws IOException, ParseException {
        Map<String, List<String>> signers = newSignerMap();
        if (!file.hasContent()) {
            return signers;
        }
        String text = new String(file.getContent(), file.getCharset() != null ? java.nio.charset.Charset.forName(file.getCharset()) : StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        String[] columns = SIGNER_KEYS;
        int lineNo = 0;
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                if (line.isBlank()) {
                    continue;
                }
                String[] cells = CsvParser.split(line, line.indexOf(';') >= 0 ? ';' : ',').get(0);
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = cells[i].trim().replaceAll("^\"|\"$", "");
                }
                if (lineNo == 1 && isHeader(cells)) {
                    columns = cells;
                    continue;
                }
                if (cells.length > columns.length) {
                    throw new ParseException("Line " + lineNo + " of " + file.getFileName() + " has " + cells.length + " columns.", lineNo);
                }
                for (String key : SIGNER_KEYS) {
                    int index = Arrays.asList(columns).indexOf(key);
                    signers.get(key).add(index >= 0 && index < cells.length ? cells[index] : "");
                }
            }
        }
        return signers;
    }

    private static boolean isHeader(String[] cells) {
        return Arrays.stream(cells).anyMatch(cell -> Arrays.asList(SIGNER_KEYS).contains(cell));
    }

    /** @throws WorkflowException (400) the file holds no signer */
    public static void checkCsvSigners(@NotNull UploadedFile file, @NotNull Map<String, List<String>> signers) throws WorkflowException {
        if (signers.getOrDefault("E-Mail", List.of()).isEmpty()) {
            throw new WorkflowException("The file " + file.getFileName() + " contains no signers.", 400);
        }
        checkSigners(signers);
    }

    /** Appends the signers of the source, key by key, to the lists held in the target. */
    @SuppressWarnings("unchecked")
    public static void mergeSigners(@NotNull Map<String, List<String>> source, @NotNull Map<String, ? super List<String>> target) {
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            List<String> merged = existing instanceof List ? new ArrayList<>((List<String>) existing) : new ArrayList<>();
            merged.addAll(entry.getValue());
            target.put(entry.getKey(), merged);
        }
    }

    /** @return all signers of the session summary, gathered from its imports */
    @NotNull
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getSigners(@NotNull Map<String, Object> summary) {
        Map<String, List<String>> signers = new LinkedHashMap<>();
        for (String importKey : IMPORT_KEYS) {
            List<Object> entries = MapUtil.getList(summary, importKey);
            if (entries == null) {
                continue;
            }
            for (Object entry : entries) {
                Object entrySigners = entry instanceof Map ? ((Map<?, ?>) entry).get("signers") : null;
                if (entrySigners instanceof Map) {
                    mergeSigners((Map<String, List<String>>) entrySigners, signers);
                }
            }
        }
        return signers;
    }

    /**
     * @throws WorkflowException (400) the signer lists differ in length, or a signer has neither a
     *         SecSignID nor an e-mail address
     */
    @SuppressWarnings("unchecked")
    public static void checkSigners(@NotNull Map<String, ?> signers) throws WorkflowException {
        List<String> ids = (List<String>) signers.get("SecSignId");
        List<String> mails = (List<String>) signers.get("E-Mail");
        if (ids == null || mails == null || ids.size() != mails.size()) {
            throw new WorkflowException("Every signer needs a SecSignID and an e-mail column.", 400);
        }
        for (int i = 0; i < ids.size(); i++) {
            if (StringUtils.isBlank(ids.get(i)) && StringUtils.isBlank(mails.get(i))) {
                throw new WorkflowException("Signer " + (i + 1) + " has neither a SecSignID nor an e-mail address.", 400);
            }
        }
    }

    /**
     * Adds the missing signer lists, filled with empty values, so every key holds one entry per
     * signer; blank values become empty strings.
     *
     * @throws WorkflowException (400) the given lists differ in length
     */
    public static void validateSigners(@NotNull Map<String, List<String>> signers) throws WorkflowException {
        int count = -1;
        for (String key : SIGNER_KEYS) {
            List<String> values = signers.get(key);
            if (values != null) {
                if (count >= 0 && values.size() != count) {
                    throw new WorkflowException("The signer lists differ in length.", 400);
                }
                count = values.size();
            }
        }
        for (String key : SIGNER_KEYS) {
            List<String> values = new ArrayList<>(signers.getOrDefault(key, new ArrayList<>(java.util.Collections.nCopies(Math.max(count, 0), ""))));
            values.replaceAll(value -> value == null ? "" : value.trim());
            signers.put(key, values);
        }
    }

    /** @return a copy of the document without id, to be stored as a new row */
    @NotNull
    public static WorkflDocument copyDocument(@NotNull WorkflDocument document) throws CloneNotSupportedException {
        WorkflDocument copy = (WorkflDocument) document.clone();
        copy.setId(null);
        return copy;
    }

    /** @return the row that gives the document copy to the step signer */
    @NotNull
    public static WflPfBSSgnDocSgn createDocSigner(@NotNull WflPfStepSigner stepSigner, @NotNull WorkflDocument documentCopy) {
        WflPfBSSgnDocSgn docSigner = new WflPfBSSgnDocSgn();
        docSigner.setStepSignerId(stepSigner.getId());
        docSigner.setWorkflPfStepId(stepSigner.getWorkflPfStepId());
        docSigner.setDocumentId(documentCopy.getId());
        return docSigner;
    }

    /** @return the row that adds the step signer to the bulk signature process */
    @NotNull
    public static BlkSgnPStepSigner createProcessSigner(@NotNull BulkSignProcess process, @NotNull WflPfStepSigner stepSigner) {
        BlkSgnPStepSigner processSigner = new BlkSgnPStepSigner();
        processSigner.setBulkSignProcessId(process.getProcessId());
        processSigner.setWflPfStepSignerId(stepSigner.getId());
        return processSigner;
    }

    @NotNull
    private static Map<String, List<String>> newSignerMap() {
        Map<String, List<String>> signers = new LinkedHashMap<>();
        for (String key : SIGNER_KEYS) {
            signers.put(key, new ArrayList<>());
        }
        return signers;
    }
}
