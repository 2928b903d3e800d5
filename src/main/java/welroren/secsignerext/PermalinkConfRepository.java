/*
 * Turns a permalink config id into its stored value: a null id yields null, and an id without a
 * row throws WorkflowException.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.PermalinkConf;

public interface PermalinkConfRepository extends EntityRepository<PermalinkConf> {

    default String getPermalinkValue(@Nullable Long confId) throws WorkflowException, SecSignException {
        if (confId == null) {
            return null;
        }

        PermalinkConf conf = getById(confId);

        if (conf == null) {
            throw new WorkflowException("No permalink config found for id " + confId);
        }

        return conf.getValue();
    }
}
