package welroren.secsignerext;

/**
 * User of an Azure AD directory service, identified by its e-mail address.
 */

public class AzureAdDirectoryServiceUser extends DirectoryUser {
  /**
   * email is the mail value that parseUser reads from the Graph result.
   */
  public AzureAdDirectoryServiceUser(DirectoryServiceApi directoryService, String email) {
    super(directoryService, email);
  }
}
