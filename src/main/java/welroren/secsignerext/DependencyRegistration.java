/*
 * Holds a Class and an instance of it; only create sets them, as both setters are private.
 */
package welroren.secsignerext;

public class DependencyRegistration<T> {

  private Class<T> clazz;

  private T instance;

  public Class<T> getClazz() {
    return clazz;
  }

  private final void setClazz(Class<T> clazz) {
    this.clazz = clazz;
  }

  public T getInstance() {
    return instance;
  }

  private final void setInstance(T instance) {
    this.instance = instance;
  }

  /**
   * The T parameter lets the compiler check that instance matches clazz, though the result is
   * typed with a wildcard.
   */
  public static <T> DependencyRegistration<?> create(Class<T> clazz, T instance) {
    DependencyRegistration<T> dependency = new DependencyRegistration<>();
    dependency.setClazz(clazz);
    dependency.setInstance(instance);
    return dependency;
  }

  @Override
  public String toString() {
    return "DependencyRegistration [clazz=" + clazz + ", instance=" + instance + "]";
  }
}
