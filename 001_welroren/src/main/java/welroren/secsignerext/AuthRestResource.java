package welroren.secsignerext;

/**
 * Base of the REST resources that authenticate a SecSign ID through an authentication session
 * (two-step authentication, transaction release).
 */
public abstract class AuthRestResource extends LoginStepBase {
}
