package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

/**
 * The SignaturePortalImageDataBuilder builds the annotation and image data for the signature portal.
 * 
 * 
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignaturePortalImageDataBuilder {

    /**
     * Services to get {@link WorkflowConf}.<br/>
     * 
     */
    @Injected
    private WorkflowConfigService2 workflowConfService;

    /**
     * Services to provide the {@link SigAnnotation} data.
     */
    @Injected
    private SignatureConfigUtil sigAnnotationService;

    /**
     * Gets the workflow configuration of the organization.
     * 
     * @param orgId
     *            id of the organization.
     * @return the {@link WorkflowConf} of the organization.
     */
    public @NotNull WorkflowConf getWorkflowConf(
        @NotNull final Long orgId) {
        return workflowConfService.getWorkflowConf(orgId);
    }

    /**
     * Builds the map for the annotation that contains all relevant data.
     * 
     * @param actionCode
     *            the annotation that has to be build.
     * @param workflowContext
     *            the WorkflowContext contains the config options
     * @param includeImages
     *            if <code>true</code> the images will be collected
     * @param includeExtended
     *            if <code>true</code> the base and simple configuration (for 24 and 27) will be built 
     *      additionally to the annotation needed.
     * @param userId
     *            userId got data for the user with this id.
     * 
     * @return the map containing all the result data.
     */
    public Map<String, Object> buildAnnotationData(
            @NotNull Long actionCode,
            @Nullable WorkflowContext workflowContext,
            boolean includeImages,
            boolean includeExtended,
            @NotNull Long userId) {
        Map<String, byte[]> imageData = new HashMap<String, byte[]>();

        // All annotation lookups use the converted annotCode, but the result is keyed by the
        // original actionCode.
        int annotCode = ActionCodeUtil.toActionCode(actionCode.intValue());
        SigAnnotation actionAnnotation = sigAnnotationService.getAnnotation(annotCode, workflowContext, userId);
        Map<String, Object> action = AnnotationMapUtil.toMap(actionAnnotation, false, true);
        if (includeImages && actionAnnotation != null) {
            addImageIds(actionAnnotation, action, imageData);
        }
        
        // the external annotation of an action is stored under the action's code plus 1000
        SigAnnotation externalActionAnnotation = sigAnnotationService.getAnnotation(1000 + annotCode, workflowContext, userId); 
        Map<String, Object> extAction = AnnotationMapUtil.toMap(externalActionAnnotation, false, true);
        action.put("externalannotsettings", extAction);
        
        // Without the extended data, imagedata is placed inside the action map itself. With it,
        // imagedata sits in the outer map next to the action, "24" and "27", so callers find it at
        // different levels depending on includeExtended.
        if (!includeExtended) {
            if (includeImages) {
                action.put("imagedata", imageData);
            }
            return action;
        }


        SigAnnotation baseAnnotation = sigAnnotationService.getAnnotation(6, workflowContext, userId);
        Map<String, Object> base = AnnotationMapUtil.toMap(baseAnnotation, false, true);
        if (includeImages && baseAnnotation != null) {
            addImageIds(baseAnnotation, base, imageData);
        }
        
        SigAnnotation codeAnnotation = sigAnnotationService.getAnnotation(8, workflowContext, userId);
        Map<String, Object> code = AnnotationMapUtil.toMap(codeAnnotation, false, true);
        if (includeImages && codeAnnotation != null) {
            addImageIds(codeAnnotation, code, imageData);
        }
        
        Map<String, Object> allAnnotsMaps = new HashMap<String, Object>();
        allAnnotsMaps.put(String.valueOf(actionCode), action);
        // Annotation 6 is stored under key "24" and annotation 8 under key "27". If actionCode is
        // 24 or 27, these later puts replace the action entry written just above.
        allAnnotsMaps.put(String.valueOf(24), base);
        allAnnotsMaps.put(String.valueOf(27), code);
        if (includeImages)
            allAnnotsMaps.put("imagedata", imageData);
        return allAnnotsMaps;
    }

    /**
     * Builds the map for the annotation that contains all relevant data.
     * 
     * @param workflowContext
     *            the WorkflowContext contains the config options
     * @param includeImages
     *            if <code>true</code> the images will be collected
     * @param includeExtended
     *            if <code>true</code> the simple configuration (for 24) will be built additionally.
     * @param userId
     *            userId got data for the user with this id.
     * 
     * @return the map containing all the result data.
     */
    public Map<String, Object> buildAnnotationDataByType(
        WorkflowContext workflowContext,
        boolean includeImages,
        boolean includeExtended,
        @NotNull Long userId)
            throws ServiceException, SQLException, WorkflowException {
        Map<String, Object> actionResult = new HashMap<String, Object>();
        Map<Integer, SigAnnotation> sigAnnotationMap = sigAnnotationService.getAnnotationMap(userId, workflowContext);
        Map<String, byte[]> imageData = new HashMap<String, byte[]>();

        for (int action : ActionCodeUtil.remoteActionCodes) {
          int annotCode = ActionCodeUtil.toActionCode(action);

          // The map may have no entry for a code. When includeImages is true, addImageIds
          // dereferences the annotation and so needs a non-null value.
          SigAnnotation annotation = sigAnnotationMap.get(annotCode);

          Map<String, Object> a = AnnotationMapUtil.toMap(annotation, false, true);

          if (includeImages && annotation != null) {
              addImageIds(annotation, a, imageData);
          }
          
          SigAnnotation extAnnotation = sigAnnotationMap.get(1000 + annotCode);
          Map<String, Object> extA = AnnotationMapUtil.toMap(extAnnotation, false, true);
          a.put("externalannotsettings", extA);
          
          // Entries are keyed by the original action code, while the lookups above use the
          // converted annotCode.
          actionResult.put(String.valueOf(action), a);
        }

        String baseType = String.valueOf(24);
        // The base annotation 6 is added only when no action code already produced key "24". Key
        // "27" is never added here.
        if (includeExtended && !actionResult.containsKey(baseType)) {
            SigAnnotation baseAnnotation = sigAnnotationMap.get(6);
            Map<String, Object> base = AnnotationMapUtil.toMap(baseAnnotation, false, true);

            if (includeImages && baseAnnotation != null) {
                addImageIds(baseAnnotation, base, imageData);
            }
            actionResult.put(baseType, base);
        }

        if (includeImages) {
            actionResult.put("imagedata", imageData);
        }

        return actionResult;
    }
    
    /**
     * Adds the image ids.
     * 
     * @param annotation
     *            the annotation
     * @param actionAnnota
     *            the action annota
     * @param imageData
     *            the image data
     */
    private final void addImageIds(SigAnnotation annotation, Map<String, Object> actionAnnota, Map<String, byte[]> imageData) {
        // All annotations share one imageData map. An id is derived from the image bytes, so
        // identical images across annotations get the same id, and putIfAbsent stores their bytes
        // only once.
        if (annotation.getSignerIcon() != null) {
            // Identical byte arrays always hash to the same value, so two annotations with the
            // same signer icon both get the same "signericonid" and share one imageData entry.
            String imageId = Integer.toString(Math.abs(Arrays.hashCode(annotation.getSignerIcon())));
            actionAnnota.put("signericonid", imageId);
            imageData.putIfAbsent(imageId, annotation.getSignerIcon());
        }
        if (annotation.getBackgroundImage() != null) {
            String imageId = Integer.toString(Math.abs(Arrays.hashCode(annotation.getBackgroundImage())));
            actionAnnota.put("backgroundimgid", imageId);
            imageData.putIfAbsent(imageId, annotation.getBackgroundImage());
        }
    }
}
