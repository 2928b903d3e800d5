package welroren.secsignerext;

/** Service for the payment information of users. */
public class PaymentUserInfoService {
}
