/*
 * Decides whether a workflow step signer is to be informed by QR code, by loading the signer's
 * pattern and checking its inform channel.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.SgnPatInformType;
import welroren.workflow.bo.WorkflStepSigner;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class QrCodeSignerChecker {
   @Injected
   private Connection connection;

   public boolean isQrCodeSigner(@NotNull WorkflStepSigner signer) throws WorkflowException {
      Long signPatternId = signer.getSignerPatternId();
      // A signer without a pattern id is never a QR-code signer, and no database lookup happens.
      if (signPatternId == null) {
         return false;
      } else {
         try {
            SgnPatInformType.InformChannel informChannel = SgnPatInformType.InformChannel.fromValue(DaoFactory.getDao(SignerPatternDao.class).findById(signPatternId, this.connection).getSgnPatInformTypeId());
            return informChannel == SgnPatInformType.InformChannel.QRCODE;
         } catch (SQLException | ServiceException e) {
            // Database and service errors are rewrapped so callers handle only WorkflowException,
            // with the cause kept.
            throw new WorkflowException("Error while querying WrkflSgnrPattern. Reason: " + e.getLocalizedMessage(), e);
         }
      }
   }
}
