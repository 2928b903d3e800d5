/*
 * Holds a user's name as found in a directory service; the first and last names are set later
 * through setters, and only toString reads them.
 */
package welroren.secsignerext;

/**
 * A user found in an external directory service, named by its login name or e-mail address.
 */
public class DirectoryUser {

  private final DirectoryServiceApi directoryService;

  private final String name;

  private String firstName;

  private String lastName;

  public DirectoryUser(DirectoryServiceApi directoryService, String name) {
    this.directoryService = directoryService;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String toString() {
    // Prints the service by its name only, or null when no service was given.
    return "DirectoryUser [name=" + name + ", firstName=" + firstName + ", lastName=" + lastName + ", directoryService="
        + (directoryService == null ? null : directoryService.getName()) + "]";
  }
}
