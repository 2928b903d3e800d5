package welroren.secsignerext;

/**
 * Base of the configuration REST resources of the dashboard (e.g. the OIDC identity providers).
 */
public abstract class AbstractRestResource2 extends LoginStepBase {
}
