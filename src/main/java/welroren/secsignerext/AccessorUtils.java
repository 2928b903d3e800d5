package welroren.secsignerext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the public bean getters ({@code getX()}, {@code isX()}) and setters ({@code setX(v)}) of
 * an object by reflection, keyed by property name. The lookups are cached per class.
 */
public final class AccessorUtils
{
	/** Getter keys that name no data property. */
	public static final String[] IGNORED_GETTERS = { "class" };

	private static final Map<Class<?>, Map<String, Method>> getters = new ConcurrentHashMap<>();

	private static final Map<Class<?>, Map<String, Method>> setters = new ConcurrentHashMap<>();

	private AccessorUtils()
	{
	}

	/**
	 * @return the getters keyed by the whole property name in lower case ("orgid")
	 */
	@NotNull
	public static Map<String, Method> getGetterMethods(@NotNull Object obj)
	{
		return getters.computeIfAbsent(obj.getClass(), c -> scan(c, true));
	}

	/**
	 * @return the setters keyed by property name with a lower-case first letter ("orgId")
	 */
	@NotNull
	public static Map<String, Method> methodsByName(@NotNull Object obj)
	{
		return setters.computeIfAbsent(obj.getClass(), c -> scan(c, false));
	}

	/**
	 * @return the setters keyed by the whole property name in lower case ("orgid")
	 */
	@NotNull
	public static Map<String, Method> getSetterMethods(@NotNull Object obj)
	{
		Map<String, Method> result = new HashMap<>();
		methodsByName(obj).forEach((k, m) -> result.put(k.toLowerCase(Locale.ROOT), m));
		return result;
	}

	/**
	 * @param name a property name or a getter's method name, in any case
	 * @return the getter, or null if there is none
	 */
	@Nullable
	public static Method findGetter(@NotNull Object obj, @NotNull String name)
	{
		return find(getGetterMethods(obj), name);
	}

	/**
	 * @param name a property name or a setter's method name, in any case
	 * @return the setter, or null if there is none
	 */
	@Nullable
	public static Method findSetter(@NotNull Object obj, @NotNull String name)
	{
		return find(methodsByName(obj), name);
	}

	@Nullable
	private static Method find(Map<String, Method> methods, String name)
	{
		for (Map.Entry<String, Method> e : methods.entrySet())
		{
			if (e.getKey().equalsIgnoreCase(name) || e.getValue().getName().equalsIgnoreCase(name))
			{
				return e.getValue();
			}
		}
		return null;
	}

	private static Map<String, Method> scan(Class<?> clazz, boolean getter)
	{
		Map<String, Method> result = new HashMap<>();
		for (Method m : clazz.getMethods())
		{
			if (Modifier.isStatic(m.getModifiers()))
			{
				continue;
			}
			String n = m.getName();
			int prefix;
			if (getter)
			{
				boolean isGet = n.startsWith("get") && m.getReturnType() != void.class;
				boolean isIs = n.startsWith("is") && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class);
				if (m.getParameterCount() != 0 || !(isGet || isIs))
				{
					continue;
				}
				prefix = isGet ? 3 : 2;
			}
			else
			{
				if (m.getParameterCount() != 1 || !n.startsWith("set"))
				{
					continue;
				}
				prefix = 3;
			}
			if (n.length() == prefix)
			{
				continue;
			}
			String property = getter ? n.substring(prefix).toLowerCase(Locale.ROOT) : Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
			// A getX wins over an isX of the same property.
			if (!getter || !result.containsKey(property) || n.startsWith("get"))
			{
				result.put(property, m);
			}
		}
		return result;
	}
}
