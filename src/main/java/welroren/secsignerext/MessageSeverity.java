/*
 * Four levels a message can carry: info, warning, success, error.
 */
package welroren.secsignerext;

public enum MessageSeverity {
    INFO,
    WARNING,
    SUCCESS,
    ERROR
}
