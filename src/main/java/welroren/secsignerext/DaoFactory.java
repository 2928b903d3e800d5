package welroren.secsignerext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates data access and business logic objects for the current request. A class with a
 * {@code (RequestContext, DbSessionConfig)} constructor gets the current request context; other
 * classes are built with their no-argument constructor. For an interface or abstract class its
 * implementation is built.
 */
public final class DaoFactory {

	private static final Map<Class<?>, Predicate<Class<?>>> INSTANCE_CHECKS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

	private DaoFactory() {
	}

	/**
	 * Registers a check that runs before an instance of the class (or a subclass) is created. The
	 * check rejects the creation by throwing.
	 */
	public static void registerInstanceCheck(@NotNull Class<?> type, @NotNull Predicate<Class<?>> check) {
		INSTANCE_CHECKS.put(type, check);
	}

	@NotNull
	public static <D> D getDao(@NotNull Class<D> type) {
		return getDao(type, null);
	}

	@NotNull
	@SuppressWarnings("unchecked")
	public static <D> D getDao(@NotNull Class<D> type, @Nullable DbSessionConfig dbSessionConfig) {
		for (Map.Entry<Class<?>, Predicate<Class<?>>> check : INSTANCE_CHECKS.entrySet()) {
			if (check.getKey().isAssignableFrom(type)) {
				check.getValue().test(type);
			}
		}
		try {
			type = (Class<D>) implementation(type);
			try {
				Constructor<D> c = type.getDeclaredConstructor(RequestContext.class, DbSessionConfig.class);
				c.setAccessible(true);
				return c.newInstance(RequestContext.getCurrent(), dbSessionConfig);
			} catch (NoSuchMethodException e) {
				Constructor<D> c = type.getDeclaredConstructor();
				c.setAccessible(true);
				return c.newInstance();
			}
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot create " + type.getName() + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	/**
	 * @return the type itself if it can be built, else its implementation in the same package: the
	 *         one with {@link ScopedBinding} if several exist
	 */
	static Class<?> implementation(Class<?> type) throws ReflectiveOperationException {
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			return type;
		}
		Class<?> known = IMPLEMENTATIONS.get(type);
		if (known != null) {
			return known;
		}
		Class<?> best = null;
		for (String className : classesOfPackage(type)) {
			try {
				Class<?> c = Class.forName(className, false, type.getClassLoader());
				if (type.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
						&& (best == null || (!best.isAnnotationPresent(ScopedBinding.class) && c.isAnnotationPresent(ScopedBinding.class)))) {
					best = c;
				}
			} catch (LinkageError | ClassNotFoundException e) {
				// a class that cannot be loaded is no candidate
			}
		}
		if (best == null) {
			throw new ClassNotFoundException("No implementation of " + type.getName() + " found");
		}
		IMPLEMENTATIONS.put(type, best);
		return best;
	}

	static TreeSet<String> classesOfPackage(Class<?> type) throws ReflectiveOperationException {
		TreeSet<String> names = new TreeSet<>();
		String pkg = type.getPackageName();
		String path = pkg.replace('.', '/');
		try {
			URL location = type.getProtectionDomain().getCodeSource().getLocation();
			File source = new File(location.toURI());
			if (source.isDirectory()) {
				File[] files = new File(source, path).listFiles();
				for (File f : files != null ? files : new File[0]) {
					if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
						names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
					}
				}
			} else {
				try (JarFile jar = new JarFile(source)) {
					for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
						String n = en.nextElement().getName();
						if (n.startsWith(path + "/") && n.endsWith(".class") && n.indexOf('/', path.length() + 1) < 0 && !n.contains("$")) {
							names.add(n.substring(0, n.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		} catch (IOException | URISyntaxException | RuntimeException e) {
			throw new ClassNotFoundException("Cannot list the classes of " + pkg, e);
		}
		return names;
	}
}
