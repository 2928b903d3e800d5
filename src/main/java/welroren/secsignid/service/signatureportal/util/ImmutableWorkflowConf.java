package welroren.secsignid.service.signatureportal.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secsignerext.AbstractDao;
import welroren.secsignerext.AccessorUtils;
import welroren.secsignerext.Logger;
import welroren.secsignerext.WorkflowException;
import welroren.workflow.bo.WorkflowConf;

/**
 * Guards the immutability of a workflow config. Records the hashes of all getter values and
 * checks them against the current values.
 */
public class ImmutableWorkflowConf extends WorkflowConf {

  private static final long serialVersionUID = -9040307177758039027L;

  /**
   * These getters are skipped both when recording hashes and when verifying, so their values may
   * change without failing the check.
   */
  private static final Set<String> excludedMethodNames = new HashSet<>(Arrays.asList(
      "getHash",
      "getAttributesIncludingIDAsArray"
  ));

  /**
   * Built once from the first object passed in and then shared by every instance, so all instances
   * hash the same getters in the same order.
   */
  private static List<Method> cachedMethods = null;

  private List<Integer> hashes = new ArrayList<>();

  /**
   * Get a sorted collection of all methods of <code>ImmutableWorkflowConf</code>.
   * @param workflowConf workflowConf
   * @return A collection of sorted methods.
   */
  private static List<Method> sortedGetters(@NotNull ImmutableWorkflowConf workflowConf) {
    if (cachedMethods == null) {
      cachedMethods =
          AccessorUtils.getGetterMethods(workflowConf).values().stream()
              .filter(it -> !excludedMethodNames.contains(it.getName()))
              .sorted((a, b) -> a.getName().compareTo(b.getName()))
              .collect(Collectors.toList());
    }

    return cachedMethods;
  }

  /**
   * Check that the workflow associated with an <code>ImmutableWorkflowConf</code> has not been
   * changed.
   * @param workflowConf workflowConf
   * @throws WorkflowException If the underlying object has been manipulated somehow.
   */
  public static void verifyUnchanged(@NotNull ImmutableWorkflowConf workflowConf)
      throws WorkflowException {

    int index = 0;
    for (Method method : sortedGetters(workflowConf)) {
      try {
        Object obj = method.invoke(workflowConf);
        // A null value counts as hash 0, which is the same value recordHashes stores for it.
        int hash = obj == null ? 0 : obj.hashCode();
        // Reads the hash recorded at the same position. This depends on recordHashes having stored
        // one entry per getter, in this order.
        int myHash = workflowConf.hashes.get(index);
        if (hash != myHash) {
          throw new WorkflowException("The workflow config of org '"
              + workflowConf.getOrgId() + "' was altered directly. Changed object was is '"
              + method.getName() + "'.");
        }
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new WorkflowException("Could not get a single value of the workflow config of org '"
            + workflowConf.getOrgId() + "': " + e.getMessage(), e);
      }

      index++;
    }
  }

  /**
   * Record the hashes (i.e. the state) of the given workflow config.
   * @param workflowConf workflowConf
   */
  private static void recordHashes(@NotNull ImmutableWorkflowConf workflowConf) {

    Objects.requireNonNull(workflowConf,
        "Cannot calculate comp(lete) hash of ImmutableWorkflowConf object. "
            + "ImmutableWorkflowConf object is null.");

    List<Object> results = new ArrayList<>();
    for (Method method : sortedGetters(workflowConf)) {
      try {
        Object obj = method.invoke(workflowConf);
        // Appended in sorted getter order, and verifyUnchanged reads them back by index.
        workflowConf.hashes.add(obj == null ? 0 : obj.hashCode());
        results.add(obj);
      } catch (InvocationTargetException | IllegalAccessException e) {
        Logger.error(e);
      }
    }
  }

  /**
   * Freezes the given workflow config.
   * @param workflowConf workflowConf
   * @return A frozen workflow config.
   */
  public static @NotNull WorkflowConf freeze(@NotNull WorkflowConf workflowConf) {
    // Hashes are taken from the new copy, so the returned object is checked against its own state
    // right after copying.
    ImmutableWorkflowConf worfklowConfCopy =
        AbstractDao.copyFields(workflowConf, new ImmutableWorkflowConf());
    recordHashes(worfklowConfCopy);
    return worfklowConfCopy;
  }
}
