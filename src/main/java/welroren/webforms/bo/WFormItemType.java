/*
 * Same shape as WFormConfigType: a name and a description for a form item type, both listed in
 * attributeNames.
 */
package welroren.webforms.bo;

import welroren.secsignerext.Entity;

public class WFormItemType extends Entity {
  private static final long serialVersionUID = 20260230010L;
  private String name;
  private String description;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  private static final String[] attributeNames = {
    "name", // 0
    "description", // 1
  };

  /**
   * Returns the shared static array, not a copy, so it must be treated as read-only.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public String toString() {
    return "WFormItemType{" + "id=" + id + ", name='" + name + '\''
            + ", description='" + description + '\'' + '}';
  }
}
