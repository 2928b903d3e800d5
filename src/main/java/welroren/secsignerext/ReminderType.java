package welroren.secsignerext;

/**
 * This enum contains the available types of Reminder.
 */
public enum ReminderType
{
    REMINDER, INFORM, EXPIRATION_WARNING, STEP_EXPIRATION_WARNING;
}
