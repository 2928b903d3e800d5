package welroren.secsignerext;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one instance per class, plus an optional chain of nested registries that take precedence
 * over it.
 */
public class DependencyRegistry {

  private Map<Class<?>, Object> instances = new HashMap<>();
  private DependencyRegistry nestedRegistry;

  /**
   * Registriert die Objektinstanz.
   *
   * @throws RuntimeException, wenn für die Klasse bereits eine andere Instanz registriert war
   */
  public <T> void registerInstance(@NotNull Class<T> clazz, @NotNull T instance) {
    Objects.requireNonNull(instance, () -> "Tried to register nested dependency instance <null> for class " + clazz);
    // Identity comparison, so registering the same object again does nothing.
    Object current = instances.get(clazz);
    if (current == instance) {
      return;
    }
    // The map is written before the check, so after the exception the new instance stays
    // registered.
    instances.put(clazz, instance);
    if (current != null) {
      throw new RuntimeException("Error while registering dependency instance " + instance + " for class " + clazz
          + ". An instance was already registered, please use registerOrReplaceRequestScopedDependencyInstance() if a replacement was intended.");
    }
  }

  /**
   * Registriert die Objektinstanz und tauscht die Referenzen auf eine vorher registrierte Instanz aus.
   */
  public <T> void registerOrReplaceInstance(@NotNull Class<T> clazz, @NotNull T instance) {
    Objects.requireNonNull(instance, () -> "Tried to register or replace nested dependency instance <null> for class " + clazz);
    Object current = instances.get(clazz);
    if (current == instance) {
      return;
    }
    instances.put(clazz, instance);
    if (current != null) {
      // Services that hold the old instance in an @Injected field are switched to the new one.
      replaceReferences(current, instance);
    }
  }

  /**
   * Erzeugt eine neue Registry, welche angehängt wird. (Fast eine Art Nested-Container.)
   */
  public DependencyRegistry createNestedRegistry(DependencyRegistration<?>... nestedRegistrations) {
    Objects.requireNonNull(nestedRegistrations, "Given dependency instance registrations must be not null");
    DependencyRegistry nestedRegistry = new DependencyRegistry();
    // Attaches to the innermost registry, so the new registry becomes the deepest link of the
    // chain.
    getRoot().nestedRegistry = nestedRegistry;
    for (DependencyRegistration<?> entry : nestedRegistrations) {
      Objects.requireNonNull(entry.getInstance(), () -> "Tried to register nested dependency instance <null> for class " + entry.getClazz());
      Class key = entry.getClazz();
      Object value = entry.getInstance();
      // current is whatever was visible before this entry; a class listed twice makes
      // registerInstance throw.
      Object current = getInstance(entry.getClazz());
      nestedRegistry.registerInstance(key, value);
      // Only services in this registry's own map are rewired.
      replaceReferences(current, value);
    }
    return nestedRegistry;
  }

  /**
   * Liefert die Objektinstanz für die Klasse, sonst null.
   */
  public <T> T getInstance(@NotNull Class<T> clazz) {
    // Nested registries win; this registry's own entry is the fallback.
    if (nestedRegistry != null) {
      Object result = nestedRegistry.getInstance(clazz);
      if (result != null) {
        return (T) result;
      }
    }
    return (T) instances.get(clazz);
  }

  /**
   * Liefert eine Objektinstanz von der Klasse, welche auf die gesuchte Klasse passt, sonst null.
   */
  public <T> @Nullable T findInstance(@NotNull Class<T> clazz) {
    if (nestedRegistry != null) {
      Object result = nestedRegistry.findInstance(clazz);
      if (result != null) {
        return (T) result;
      }
    }
    // Returns the first assignable candidate in HashMap order, which is unspecified when several
    // candidates match.
    for (Object candidate : instances.values()) {
      if (candidate == null) {
        continue;
      }
      Class<?> candidateClazz = candidate.getClass();
      boolean assignable = clazz.isAssignableFrom(candidateClazz);
      if (assignable) {
        return (T) candidate;
      }
    }
    return null;
  }

  /**
   * Tauscht die Referenzen im Container aus.
   */
  public <T> void replaceReferences(T oldValue, T newValue) {
    //Keine Änderung.
    if (Objects.equals(oldValue, newValue)) {
      return;
    }
    // Only services whose class carries ScopedBinding are touched, and only their own declared
    // @Injected fields; matching uses equals, not identity.
    for (Object service : instances.values()) {
      try {
        if (service == null || service.getClass().getAnnotation(ScopedBinding.class) == null) {
          continue;
        }
        List<Field> injectFields = AnnotatedFieldFinder.getAnnotatedFields(service.getClass());
        for (Field field : injectFields) {
          // Private injected fields need this. An access failure is logged, and the remaining
          // services are still processed.
          field.setAccessible(true);
          if (Objects.equals(field.get(service), oldValue)) {
            field.set(service, newValue);
          }
        }
      } catch (IllegalAccessException e) {
        Logger.error(e, "Error while updating field in service " + service + " from " + oldValue + " to " + newValue);
      }
    }
  }

  /**
   * Liefert die innerste verschachtelte Registry, sonst diese.
   */
  public DependencyRegistry getRoot() {
    if (nestedRegistry != null) {
      return nestedRegistry.getRoot();
    }
    return this;
  }

  /**
   * Merged die Nest-Registry.
   */
  public void mergeNestedRegistry(DependencyRegistry nestedRegistry) throws QbeException {
    Objects.requireNonNull(nestedRegistry, "Nested dependency registry must not be null");
    DependencyRegistry integrationRegistry = getRoot();
    // Only the innermost registry can be merged; any other one causes QbeException.
    if (Objects.equals(integrationRegistry, nestedRegistry)) {
      // remove nested registry
      removeNested(nestedRegistry);
      // point references to the nested instances back to the outer registry's instances
      for (Class key : nestedRegistry.instances.keySet()) {
        // The nested registry is removed first, so this lookup resolves to the outer instance
        // rather than the nested one.
        Object current = getInstance(key);
        replaceReferences(nestedRegistry.getInstance(key), current);
      }
    }
    else {
      throw new QbeException("Expected: " + nestedRegistry + " but was: " + integrationRegistry);
    }
  }

  /**
   * Unlinks the matching registry together with everything nested below it; a registry not in the
   * chain is ignored.
   */
  private final void removeNested(DependencyRegistry nestedRegistry) {
    if (this.nestedRegistry == null) {
      return;
    }
    if (Objects.equals(this.nestedRegistry, nestedRegistry)) {
      this.nestedRegistry = null;
    }
    else {
      this.nestedRegistry.removeNested(nestedRegistry);
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("DependencyRegistry [registeredInstances=");
    builder.append(instances);
    builder.append(", nestedRegistry=");
    builder.append(nestedRegistry);
    builder.append("]");
    return builder.toString();
  }
}
