/*
 * Maps beans to and from XmlElement trees by reflection. toXmlElement writes each public get/is
 * getter backed by a field (checked with getAllowedPropertyNames and isPropertyAllowed) as a child
 * element named after the getter. convert reads a tree back by creating the class with its
 * no-argument constructor and calling the setter that matches each child's name. Both directions
 * use isSimple to decide where recursion stops and text takes over. Getter, constructor and setter
 * failures are rethrown as ServiceException.
 */
package welroren.secsignerext;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts SOAP request and response objects to XML elements and back. A bean property is a
 * getter (get/is, no parameters) backed by a field of the same name; simple values are text, byte
 * arrays Base64, other arrays a list of "&lt;name&gt;Elem" children, other objects nested elements.
 */
public final class SoapBeanConverter {

	private SoapBeanConverter() {
	}

	/** @return the names of the fields of the class and its superclasses, the allowed properties */
	@NotNull
	public static String[] getAllowedPropertyNames(@NotNull Class<?> clazz) {
		List<String> names = new ArrayList<>();
		// Walks from the class up to, but not including, Object, so inherited fields count; a
		// field shadowed in a subclass appears once for each declaring class.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					names.add(f.getName());
				}
			}
		}
		return names.toArray(new String[0]);
	}

	/** @return whether the getter of that name reads one of the allowed properties */
	public static boolean isPropertyAllowed(@NotNull String getterName, @NotNull String[] allowed) {
		// Cuts two characters for "is" and three otherwise, so getName gives "Name", which matches
		// the field "name" because case is ignored; getClass gives "Class", which no field can
		// match.
		String property = getterName.substring(getterName.startsWith("is") ? 2 : 3);
		for (String name : allowed) {
			if (name.equalsIgnoreCase(property)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the object as an element of the given name
	 */
	@NotNull
	public static XmlElement toXmlElement(@NotNull Class<?> clazz, @NotNull Object obj, @NotNull String name) throws ServiceException {
		XmlElement elem = new XmlElement(null, name);
		// Tests the object rather than the declared type, so a byte[] reached as an array item or
		// through an Object getter still becomes Base64 text.
		if (obj instanceof byte[]) {
			elem.addChild(new XmlText(Base64.getEncoder().encodeToString((byte[]) obj)));
		} else if (clazz.isArray()) {
			// For a String[][] named "rows" the children are "ArrayOfrowsElem", each holding
			// "ArrayOfrowsElemElem" items; an int[][] gets plain "rowsElem" children.
			String prefix = clazz.getComponentType().isArray() && !clazz.getComponentType().getComponentType().isPrimitive() ? "ArrayOf" : "";
			for (int i = 0; i < Array.getLength(obj); i++) {
				Object item = Array.get(obj, i);
				// Null items are skipped, so positions are not kept and convert builds an array
				// only as long as the non-null items.
				if (item != null) {
					elem.addChild(toXmlElement(item.getClass(), item, prefix + name + "Elem"));
				}
			}
		} else if (isSimple(clazz)) {
			// A Date is written as Instant.toString (ISO-8601, UTC), the form parseSimple reads
			// back; other simple values are written with toString and escaped for XML.
			String text = obj instanceof Date ? ((Date) obj).toInstant().toString() : obj.toString();
			elem.addChild(new XmlText(StringUtils.escapeXml(text)));
		} else {
			String[] allowed = getAllowedPropertyNames(clazz);
			// Class.getMethods returns public methods, inherited ones included, in no particular
			// order, so the order of child elements is not fixed.
			for (Method m : clazz.getMethods()) {
				String n = m.getName();
				int start = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
				if (start == 0 || m.getParameterCount() != 0 || m.isAnnotationPresent(Deprecated.class)
						|| m.isAnnotationPresent(SoapHidden.class) || !isPropertyAllowed(n, allowed)) {
					continue;
				}
				Object value;
				try {
					value = m.invoke(obj);
				} catch (ReflectiveOperationException e) {
					throw new ServiceException("Could not read " + clazz.getName() + "." + n + ": " + e, e);
				}
				if (value != null) {
					// A primitive getter's value arrives boxed, so its wrapper class is passed;
					// otherwise the declared return type is used. The child is named without the
					// prefix, e.g. isActive gives "Active".
					elem.addChild(toXmlElement(m.getReturnType().isPrimitive() ? value.getClass() : m.getReturnType(), value, n.substring(start)));
				}
			}
		}
		return elem;
	}

	/**
	 * @return the object of the class that the element describes
	 */
	@Nullable
	public static <T> T fromXmlElement(@NotNull Class<T> clazz, @NotNull XmlElement elem) throws ServiceException {
		return clazz.cast(convert(clazz, elem));
	}

	private static Object convert(Class<?> clazz, XmlElement elem) throws ServiceException {
		String text = elem.getTextContent();
		try {
			if (clazz == byte[].class) {
				// No text gives an empty array; the MIME decoder accepts Base64 split over lines.
				return text == null ? new byte[0] : Base64.getMimeDecoder().decode(text);
			}
			// Each child element becomes one item of the component type, whatever its name.
			if (clazz.isArray()) {
				List<Object> items = new ArrayList<>();
				for (XmlNode n : elem.getChildren()) {
					if (n instanceof XmlElement) {
						items.add(convert(clazz.getComponentType(), (XmlElement) n));
					}
				}
				Object array = Array.newInstance(clazz.getComponentType(), items.size());
				for (int i = 0; i < items.size(); i++) {
					Array.set(array, i, items.get(i));
				}
				return array;
			}
			if (isSimple(clazz)) {
				// Empty text yields null, not a default such as 0 or the empty string.
				return text == null ? null : parseSimple(clazz, text);
			}
			Object obj = clazz.getDeclaredConstructor().newInstance();
			for (XmlNode n : elem.getChildren()) {
				if (n instanceof XmlElement) {
					XmlElement child = (XmlElement) n;
					// Matched ignoring case, so a child "Name" finds setName; an unknown child
					// fails the whole conversion instead of being skipped.
					Method setter = findSetter(clazz, "set" + child.getLocalName());
					if (setter == null) {
						throw new ServiceException("No property " + child.getLocalName() + " in " + clazz.getName());
					}
					setter.invoke(obj, convert(setter.getParameterTypes()[0], child));
				}
			}
			return obj;
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new ServiceException("Could not read " + clazz.getName() + " from element " + elem.getLocalName() + ": " + e, e);
		}
	}

	@Nullable
	private static Method findSetter(Class<?> clazz, String name) {
		for (Method m : clazz.getMethods()) {
			// Returns the first public one-parameter method whose name matches ignoring case.
			if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == 1) {
				return m;
			}
		}
		return null;
	}

	private static boolean isSimple(Class<?> clazz) {
		// Primitives, classes under java. and classes in the default package count as simple;
		// arrays never reach here, since both directions handle them first.
		return clazz.isPrimitive() || clazz.getName().startsWith("java.") || !clazz.getName().contains(".");
	}

	private static Object parseSimple(Class<?> c, String text) {
		// Only strings keep surrounding whitespace; the other types trim it first.
		if (c == String.class) return text;
		// Yields true only for "true" in any case; any other text gives false.
		if (c == Boolean.class || c == boolean.class) return Boolean.valueOf(text.trim());
		if (c == Integer.class || c == int.class) return Integer.valueOf(text.trim());
		if (c == Long.class || c == long.class) return Long.valueOf(text.trim());
		if (c == Short.class || c == short.class) return Short.valueOf(text.trim());
		if (c == Byte.class || c == byte.class) return Byte.valueOf(text.trim());
		if (c == Double.class || c == double.class) return Double.valueOf(text.trim());
		if (c == Float.class || c == float.class) return Float.valueOf(text.trim());
		if (c == Character.class || c == char.class) return text.charAt(0);
		if (c == BigInteger.class) return new BigInteger(text.trim());
		if (c == BigDecimal.class) return new BigDecimal(text.trim());
		if (c == Date.class) return Date.from(Instant.parse(text.trim()));
		// Any other simple class cannot be read; convert reports this as ServiceException.
		throw new IllegalArgumentException("Class " + c.getName() + " cannot be read from SOAP");
	}
}
