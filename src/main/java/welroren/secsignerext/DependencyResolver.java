package welroren.secsignerext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a dependency from the given registries, in order. A type no registry holds is built:
 * an interface or abstract class by its implementation (see DaoFactory#implementation), a class through its {@code (RequestContext, DbSessionConfig)}
 * or no-argument constructor. The {@link Injected} fields of a built instance are resolved in
 * turn; once all instances the resolution builds are complete, each is registered in the last
 * registry (the request scope when there is one, where a singleton is shared within the request),
 * or in the first (the application scope) when its binding is stateless. A resolution that fails
 * registers nothing.
 */
@SuppressWarnings("unchecked")
class DependencyResolver {

	private final String name;
	private final List<DependencyRegistry> registries = new ArrayList<>();
	/** The instances built by this resolution whose fields are still being injected, by class. */
	private final Map<Class<?>, Object> building = new LinkedHashMap<>();

	DependencyResolver(String name, List<DependencyRegistry> registries) {
		this.name = name;
		for (DependencyRegistry r : registries) {
			if (r != null) {
				this.registries.add(r);
			}
		}
	}

	@Nullable
	Object resolve(@NotNull Class<?> type) throws ResolutionException {
		for (DependencyRegistry r : registries) {
			Object found = r.findInstance(type);
			if (found != null) {
				return found;
			}
		}
		// A dependency cycle gets the instance being built.
		for (Object built : building.values()) {
			if (type.isInstance(built)) {
				return built;
			}
		}
		if (type.isPrimitive() || type.getName().startsWith("java")) {
			throw new ResolutionException(name + ": no instance of " + type.getName() + " registered");
		}
		Class<?> impl;
		try {
			impl = DaoFactory.implementation(type);
		} catch (ReflectiveOperationException e) {
			throw new ResolutionException(name + ": " + e.getMessage(), e);
		}
		Object instance = create(impl);
		boolean outermost = building.isEmpty();
		building.put(impl, instance);
		try {
			injectFields(instance);
		} catch (ResolutionException | RuntimeException e) {
			if (outermost) {
				building.clear();
			}
			throw e;
		}
		if (outermost) {
			for (Map.Entry<Class<?>, Object> built : building.entrySet()) {
				register(built.getKey(), built.getValue());
			}
			building.clear();
		}
		return instance;
	}

	private void register(@NotNull Class<?> impl, @NotNull Object instance) {
		if (!registries.isEmpty()) {
			ScopedBinding binding = impl.getAnnotation(ScopedBinding.class);
			boolean shared = binding != null && binding.scope() == ScopeType.STATELESS;
			registries.get(shared ? 0 : registries.size() - 1).registerInstance((Class<Object>) (Class<?>) impl, instance);
		}
	}

	/** Sets every {@link Injected} field of the object to the resolved instance of its type. */
	void injectFields(@NotNull Object target) throws ResolutionException {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Injected.class)) {
					try {
						f.setAccessible(true);
						if (f.get(target) == null) {
							f.set(target, resolve(f.getType()));
						}
					} catch (IllegalAccessException e) {
						throw new ResolutionException("Cannot inject " + c.getName() + "." + f.getName(), e);
					}
				}
			}
		}
	}

	private Object create(Class<?> impl) throws ResolutionException {
		try {
			try {
				Constructor<?> c = impl.getDeclaredConstructor(RequestContext.class, DbSessionConfig.class);
				c.setAccessible(true);
				RequestContext rc = find(RequestContext.class);
				return c.newInstance(rc != null ? rc : RequestContext.getCurrent(), find(DbSessionConfig.class));
			} catch (NoSuchMethodException e) {
				Constructor<?> c = impl.getDeclaredConstructor();
				c.setAccessible(true);
				return c.newInstance();
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new ResolutionException(name + ": cannot create " + impl.getName(), e);
		}
	}

	@Nullable
	private <T> T find(Class<T> type) {
		for (DependencyRegistry r : registries) {
			T found = r.findInstance(type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
