/*
 * Builds a fixed German instruction text for rewriting prompts and appends the stored user prompt,
 * returning the combined text from toString.
 */
package welroren.secsignerext;

public class PromptOptimizer {
    /**
     * Inserted verbatim; a null value appears as the text "null" through string concatenation.
     */
    private String userPrompt;

    public PromptOptimizer(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    /**
     * Liefert den vollständigen Prompt (System Message + User Input) als String.
     */
    @Override
    public String toString() {
        // The first text block closes on the same line as its last ** marker, so no newline
        // follows it, and the user prompt sits directly between two ** markers. The second block
        // yields just **. Common indentation is stripped from both blocks.
        return """
                [Statische System Message]
                Du bist ein Assistent zur Optimierung von Prompts.
                **Deine Aufgabe ist es, den vom Benutzer bereitgestellten Prompt so umzuschreiben, dass er:**
                
                1. Klar, eindeutig und leicht für ein Sprachmodell verständlich ist.
                
                2. Möglichst kurz und effizient formuliert ist, ohne wichtige Details zu verlieren.
                
                3. Logisch aufgebaut ist (z. B. mit nummerierten Regeln oder Aufzählungen).
                
                4. Einheitliche Begriffe und Formatierung verwendet.
                
                5. Den ursprünglichen Sinn des Benutzerprompts unverändert beibehält.
                
                **Du darfst:**
                
                - Lange oder verschachtelte Sätze vereinfachen.
                
                - Wiederholungen entfernen.
                
                - Implizite Annahmen klarer formulieren, falls sie für das Verständnis helfen.
                
                - Beispiele beibehalten, wenn sie zur Veranschaulichung wichtig sind.
                
                **Ausgabe:**
                 -Gib ausschließlich den optimierten Prompt-Text zurück – keine Erklärungen oder Kommentare.
                
                [Zu optimierende Prompt-Message]
                **""" + userPrompt + """
                **""";
    }
}
