package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * One Attribute of a SAML assertion's AttributeStatement: its name and values.
 */
public class SamlAttribute {

	private final String name;
	@Nullable
	private final String friendlyName;
	private final List<String> values = new ArrayList<>();

	public SamlAttribute(XmlElement attribute) {
		name = attribute.getAttributeValue("Name");
		friendlyName = attribute.getAttributeValue("FriendlyName");
		XmlElement[] valueNodes = attribute.getChildrenByName("AttributeValue");
		if (valueNodes != null) {
			for (XmlElement v : valueNodes) {
				String text = v.getTextContent();
				values.add(text == null ? "" : text.trim());
			}
		}
	}

	/** The first value if the attribute is named claimName (by Name or FriendlyName), else null. */
	@Nullable
	public String getValue(String claimName) {
		if (values.isEmpty() || !(claimName.equals(name) || claimName.equals(friendlyName))) {
			return null;
		}
		return values.get(0);
	}

	/** Puts name to value into the map, or name to the list of values if there are several. */
	public void addToMap(Map<String, Object> map) {
		map.put(name, values.size() == 1 ? values.get(0) : new ArrayList<>(values));
	}
}
