package welroren.secsignerext;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for transfer objects. Every conversion works reflectively through the getters and setters
 * that AccessorUtils finds, keyed by property name.
 */
public abstract class TransferObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 2022_01_19_001L;

	@NotNull
	public static <T extends TransferObject, B extends Entity> List<T> convertList(List<B> bo, Function<B, T> converter)
	{
		// A null source list yields an empty immutable list, not null. Null elements are still
		// handed to the converter.
		if (bo == null)
		{
			return Collections.<T>emptyList();
		}
		return bo.stream().map(converter).collect(Collectors.<T>toList());
	}
	
	@NotNull
	public static <T extends TransferObject, B extends Entity> T copyBOToTO(B entity, T transferObj)
	{
		return copyBOToTO(entity, transferObj, null);
	}
	
	@NotNull
	public static <T extends TransferObject, B extends Entity> T copyBOToTO(B entity, T transferObj, @Nullable FieldNameMapping mapping)
	{
		Objects.requireNonNull(transferObj, "Cannot convert BO into TO. TO is null.");
		// A null entity leaves the transfer object unchanged and returns it, so callers can always
		// use the result.
		if (entity == null)
		{
			return transferObj;
		}
		Map<String, Method> boMethods = AccessorUtils.getSetterMethods(transferObj);
		Map<String, Method> entityMethods = AccessorUtils.getGetterMethods(entity);
		for (Entry<String, Method> m : entityMethods.entrySet())
		{
			String name = m.getKey();
			// The lookup key is the lower-cased getter name, or its mapping if one is given.
			// Getters without a matching setter are skipped.
			Method setter = boMethods.get(mapping != null ? mapping.resolve(name.toLowerCase()) : name.toLowerCase());
			if (setter == null)
			{
				continue;
			}
			try
			{
				Object value = m.getValue().invoke(entity);
				// The value is passed through BooleanUtil.convert with the setter's first
				// parameter type before it is set.
				Object valueEnc = BooleanUtil.convert(value, setter.getParameterTypes()[0]);
				setter.invoke(transferObj, new Object[] {valueEnc});
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				// A failing property is logged and the copy goes on, so the result may be only
				// partly filled.
				Logger.error(e);
			}
		}
		return transferObj;
	}
	
	@NotNull
	public static <B extends Entity, T extends TransferObject> List<T> convertBOListToTOList(@NotNull List<B> entities, @NotNull Supplier<T> create)
	{
		// create must return a fresh instance per element. A shared instance would be refilled and
		// appear several times in the list.
		return entities.stream().map(e -> copyBOToTO(e, create.get())).collect(Collectors.toList());
	}

	@NotNull
	public static <T extends TransferObject> List<Map<String, Object>> toMaps(@NotNull List<T> transferObjects)
	{
		return transferObjects.stream().map(to -> toMap(to)).collect(Collectors.toList());
	}
	
	/**
	 * Converts map into a transfer object.
	 * @param map map to convert
	 * @param transferObj transfer object
	 * @return given transfer object filled from map
	 */
	@NotNull
	public static <T extends TransferObject> T fillFromMap(Map<String, Object> map, @NotNull T transferObj)
	{
		return fillFromMap(map, transferObj, null);
	}

	/**
	 * Converts map into a transfer object.
	 * @param map map to convert
	 * @param to transfer object
	 * @param conversionRules alternative map keys per field name
	 * @return given transfer object filled from map
	 */
	@NotNull
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends TransferObject> T fillFromMap(Map<String, Object> map, @NotNull T to, @Nullable Map<String, List<String>> conversionRules)
	{
		Objects.requireNonNull(to, "Cannot convert map into TO. TO is null.");
		// A null map leaves the transfer object unchanged.
		if (map == null)
		{
			return to;
		}
		for (Entry<String, Method> m : AccessorUtils.getSetterMethods(to).entrySet())
		{
			String key = m.getKey();
			Method setter = m.getValue();
			if (setter == null)
			{
				continue;
			}
			try
			{
				Object value = map.get(key);
				
				// The exact key is tried first, then every key case-insensitively. The loop does
				// not break, so the last case variant found wins.
				if (value == null)
				{
					for (String mapKey : map.keySet())
					{
						if (key.equalsIgnoreCase(mapKey))
						{
							value = map.get(mapKey);
						}
					}
				}
				
				// Alternative keys are used only while the value is still null. The rule key
				// matches case-insensitively, the alternative keys only exactly, and the first
				// non-null alternative wins.
				if (conversionRules != null)
				{
					Optional<String> altFieldNameKeyMatch = conversionRules.keySet().stream().filter(i -> i.equalsIgnoreCase(key)).findFirst();
					if (altFieldNameKeyMatch.isPresent())
					{
						List<String> altFieldNames = conversionRules.get(altFieldNameKeyMatch.get());
						if (value == null && CollectionUtil.isNotEmpty(altFieldNames))
						{
							for (String altFieldName : altFieldNames)
							{
								Object valueAltFieldName = map.get(altFieldName);
								if (valueAltFieldName != null)
								{
									value = valueAltFieldName;
									break;
								}
							}
						}
					}
				}
				
				Class clazz = setter.getParameterTypes()[0];
				// A nested transfer object needs a public no-arg constructor. If the key is absent
				// it is filled from a null map, so the setter still gets an empty instance.
				if (TransferObject.class.isAssignableFrom(clazz))
				{
					TransferObject inner = (TransferObject) clazz.getConstructor().newInstance();
					value = fillFromMap((Map<String, Object>) value, inner, conversionRules);
				}
				else if (value instanceof List && setter.getGenericParameterTypes()[0] instanceof ParameterizedType)
				{
					Type type = ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
					// Each element map becomes a new instance of the list's type argument. An
					// empty list gives null from convertMapList, so the original list is kept.
					if (TransferObject.class.isAssignableFrom((Class<?>) type))
					{
						List<TransferObject> list = convertMapList((List<Map<String, Object>>) value, (Class) type, conversionRules);
						value = list != null ? list : value;
					}
				}
				// Subclass hook that runs after nested conversion. It sees the setter key and the
				// setter's parameter type.
				var encodedValue = to.convertValue(key, value, clazz);
				setter.invoke(to, new Object[] {encodedValue});
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException | NoSuchMethodException | SecurityException e)
			{
				// Reflection failures, including a NumberFormatException from convertValue, are
				// logged and only that property is skipped.
				Logger.error(e);
			}
		}
		return to;
	}

	/**
	 * Used when transfer object is deserialized and before it has been assigned to the transfer object.
	 * 
	 * @param key key
	 * @param value value
	 * @param ttype target type
	 * @return the converted value
	 */
	protected Object convertValue(String key, Object value, Class<?> ttype)
	{
		return BooleanUtil.convert(value, ttype);
	}
	
	/**
	 * Converts list of maps into a list of transfer objects.
	 * @param list list of maps
	 * @param clazz transfer object class
	 * @param conversionRules alternative map keys per field name
	 * @return list of transfer objects or null if the list is empty
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Nullable private static <T extends TransferObject> List<TransferObject> convertMapList(List<Map<String, Object>> list, @NotNull Class<T> clazz, @Nullable Map<String, List<String>> conversionRules) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException
	{
		List<TransferObject> array = new ArrayList<>();
		for (Map<String, Object> map : list)
		{
			TransferObject inner = clazz.getConstructor().newInstance();
			T entry = (T) fillFromMap(map, inner, conversionRules); 
			array.add(entry);
		}
		// An empty input gives null; the caller then keeps the original list.
		return array.isEmpty() ? null : array;
	}

	/**
	 * Converts transfer object into a map.
	 * @param transferObj transfer object
	 * @param ignoreNulls true if null values should be ignored
	 * @param ignoreAttributes attributes that should be ignored
	 * @param context 
	 * @return map
	 */
	@SuppressWarnings("unchecked")
	public static <T extends TransferObject> Map<String, Object> toMap(T transferObj, boolean ignoreNulls, String[] ignoreAttributes, @Nullable ConversionContext context)
	{
		// This overload turns a null transfer object into an empty map. The three-argument
		// overload rejects null.
		Map<String, Object> map = new HashMap<>();
		if (transferObj == null)
			return map;

		var clazz = transferObj.getClass();
		for (Entry<String, Method> m : AccessorUtils.getGetterMethods((Object) transferObj).entrySet())
		{
			boolean ignore = false;
			// Ignored attributes are compared case-insensitively with the getter key.
			if (ignoreAttributes != null)
			{
				for (String att : ignoreAttributes)
				{
					String key = m.getKey();
					if (key.equalsIgnoreCase(att))
					{
						ignore = true;
						break;
					}
				}
			}
			
			if (ignore)
			{
				continue;
			}

			Object value;
			try
			{
				value = m.getValue().invoke(transferObj);
			}
			catch (Exception e)
			{
				// A failing getter is logged and its property is left out of the map.
				Logger.error(e, "Could not encode value of "+transferObj.getClass().getName()+"."+m.getValue().getName()+" for map");
				continue;
			}
			
			if (ignoreNulls && value == null)
			{
				continue;
			}
			if (value instanceof TransferObject)
			{
				List<String> ignoreAttributesNew = ignoreAttributes != null ? new ArrayList<>(Arrays.asList(ignoreAttributes)) : new ArrayList<>();
				// If the value is its owner, that property is ignored in the nested call, so the
				// self reference recurses only one level.
				if (value.equals(transferObj)) // potential pitfall. TransferObject doesn't have reasonable equals method implemented.
				{
					// avoid endless recursion
					ignoreAttributesNew.add(m.getKey());
					value = ((TransferObject) value).toMap(ignoreNulls, ignoreAttributesNew.toArray(new String[0]), context);
				}
				else
				{
					value = ((TransferObject) value).toMap(ignoreNulls, ignoreAttributes, context);
				}
			}	
			
			// Lists and maps are converted only when their first element or value is a transfer
			// object.
			if (value instanceof List)
			{
				value = encodeList((List<?>) value, ignoreNulls, context);
			}
			else if (value instanceof Map)
			{
				value = encodeMap((Map<?, ?>) value, ignoreNulls, context);
			}
			
			// The first entry for a key wins. A warning is logged only when a later value is null
			// or differs from it.
			if (map.containsKey(m.getKey()))
			{
				if (value == null || !value.equals(map.get(m.getKey())))
				{
					Logger.warn("Map already contains an entry for method '"+m.getKey()+"'. " +
							"Probably there exist a get-method and an is-method in object "+transferObj.getClass().getName()+" with the same name?");
				}
			}
			else
			{
				map.put(m.getKey(), value);
			}

			// The context adds entries only for keys it handles and for classes assignable to its
			// held class. Flattened entries are merged at top level and may overwrite existing
			// keys.
			if (context != null && context.handles(m.getKey()) && context.getHeldClass().isAssignableFrom(clazz))
			{
				Map<String, Object> toJoin = context.createMap(m.getKey(), transferObj);
				if (toJoin != null)
				{
					if (context.isFlattened(m.getKey()))
					{
						map.putAll(toJoin);
					}
					else
					{
						String key = context.getMapKey(m.getKey());
						map.put(key, toJoin);
					}
				}
			}
		}
		return map;
	}
	
	private static List<?> encodeList(@NotNull List<?> list, boolean ignoreNulls, @Nullable ConversionContext context)
	{
		if (list.isEmpty())
			return list;
		// Every element is then cast, so a list whose first item is a transfer object must hold
		// only transfer objects.
		if (!(list.get(0) instanceof TransferObject))
			return list;
		return list.stream().map(to -> toMap((TransferObject) to, ignoreNulls, context)).collect(Collectors.toList());
	}
	
	private static Map<?,?> encodeMap(@NotNull Map<?,?> map, boolean ignoreNulls, @Nullable ConversionContext context)
	{
		if (map.isEmpty())
			return map;
		if (!(CollectionUtil.getFirst(map.values()) instanceof TransferObject))
			return map;
		return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> toMap((TransferObject) e.getValue(), ignoreNulls, context)));
	}
	
	/**
	 * Converts transfer object into a map.
	 * @param transferObj transfer object
	 * @param ignoreNulls true if null values should be ignored
	 * @param context 
	 * @return map
	 */
	@NotNull
	public static <T extends TransferObject> Map<String, Object> toMap(T transferObj, boolean ignoreNulls, @Nullable ConversionContext context)
	{
		// This overload rejects null and always ignores AccessorUtils.IGNORED_GETTERS.
		Objects.requireNonNull(transferObj, "Cannot convert TO into map. TO is null.");
		return toMap(transferObj, ignoreNulls, AccessorUtils.IGNORED_GETTERS, context);
	}
	
	@NotNull
	public static <T extends TransferObject> Map<String, Object> toMap(T transferObj, @Nullable ConversionContext context)
	{
		return toMap(transferObj, false, context);
	}
	
	@NotNull
	public static <T extends TransferObject> Map<String, Object> toMap(T transferObj, boolean ignoreNulls)
	{
		return toMap(transferObj, ignoreNulls, (ConversionContext) null);
	}
	
	@NotNull
	public static <T extends TransferObject> Map<String, Object> toMap(T transferObj)
	{
		return toMap(transferObj, false, (ConversionContext) null);
	}
	
	public static <T> T getProperty(TransferObject transferObj, String method, Class<T> returnType) throws IllegalAccessException, InvocationTargetException
	{
		return BooleanUtil.invokeGetter(transferObj, method, returnType);
	}
	
	/**
	 * Converts transfer object into a map.
	 * @param ignoreNulls true if null values should be ignored
	 * @param ignoreAttributes attributes that should be ignored
	 * @param context
	 * @return map
	 */
	public Map<String, Object> toMap(boolean ignoreNulls, String[] ignoreAttributes, @Nullable ConversionContext context)
	{
		return toMap(this, ignoreNulls, ignoreAttributes, context);
	}
	
	/**
	 * Converts all fields of a {@link TransferObject} into the fields of a Bean Object (typically a real {@link Entity})
	 * 
	 * @param to
	 * @param bo
	 * @return the filled bean object
	 */
	public static <T extends TransferObject, B extends Entity> B convertTOToBO(@NotNull T to, @NotNull B bo)
	{
		try
		{
			// If populate reports a missing column, bo is returned in place of the populate
			// result.
			return AbstractDao.populate(toMap(to), bo);
		}
		catch (@SuppressWarnings("unused") ColumnNotFoundException e)
		{
			return bo;
		}
	}
	
	/** Like {@link #convertTOToBO(TransferObject, Entity)}, with the lower-case property names renamed by mapping to entity attribute names. */
	public static <T extends TransferObject, B extends Entity> B convertTOToBO(@NotNull T to, @NotNull B bo, @NotNull FieldNameMapping mapping)
	{
		Map<String, Object> values = new HashMap<>();
		toMap(to).forEach((k, v) -> values.put(mapping.resolve(k.toLowerCase()), v));
		try
		{
			return AbstractDao.populate(values, bo);
		}
		catch (@SuppressWarnings("unused") ColumnNotFoundException e)
		{
			return bo;
		}
	}

	/**
	 * Converts all fields of a {@link TransferObject} into the fields of a Bean Object (typically a real {@link Entity})
	 * 
	 * @param to
	 * @param bo
	 * @param ignoreNulls true if null values should be ignored
	 * @param ignoreAttributes attributes that should be ignored
	 * @return the filled bean object
	 */
	public static <T extends TransferObject, B extends Entity> B convertTOToBO(@NotNull T to, @NotNull B bo, boolean ignoreNulls, @NotNull List<String> ignoreAttributes)
	{
		Objects.requireNonNull(to, "TO.convertTOToBO: to must not be null");
		Objects.requireNonNull(bo, "TO.convertTOToBO: bo must not be null");
		Objects.requireNonNull(ignoreAttributes, "TO.convertTOToBO: ignoreGetMethods must not be null");
		// This appends to the caller's list, so the list must be modifiable. Reusing one list
		// across calls piles up duplicates.
		ignoreAttributes.addAll(Arrays.asList(AccessorUtils.IGNORED_GETTERS));
		try
		{
			return AbstractDao.populate(to.toMap(ignoreNulls, ignoreAttributes.toArray(new String[0]), null), bo);
		}
		catch (@SuppressWarnings("unused") ColumnNotFoundException e)
		{
			return bo;
		}
	}

	/**
	 * Maps a target field name to alternative source keys, in the form fillFromMap takes as
	 * conversionRules.
	 */
	public static class ConversionRules extends HashMap<String, List<String>>
	{
		private static final long serialVersionUID = 1235732082935136203L;

		public static void addRule(HashMap<String, List<String>> list, String toFieldName, String...fromFieldNames)
		{
			// Replaces any earlier rule for the same field. The order of fromFieldNames is the
			// lookup order.
			list.put(toFieldName, Arrays.asList(fromFieldNames));
		}
	}
}
