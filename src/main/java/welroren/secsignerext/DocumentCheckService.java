package welroren.secsignerext;

/** Service that checks documents. */
public class DocumentCheckService {
}
