package welroren.secsignerext;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sign-me response parser.
 */
public class SignMeResponseParser {

	@NotNull
	private String responseName;

	@NotNull
	private XmlElement responseNode;

	public SignMeResponseParser(@NotNull String name, @NotNull XmlElement node) {
		// Both fields are checked once here, so later methods can use them without null checks.
		this.responseName = Objects.requireNonNull(name, "Response name is null in sign-me response parser.");
		this.responseNode = Objects.requireNonNull(node, "Response node is null in sign-me response parser.");
	}

	/**
	 * Traverse the path of nodes and return the last node's textContent.
	 *
	 * @param nodeNames an arbitrary array of strings referencing the Xml element nodes
	 * @return the last node's textContent if the node was found, or null if a node on the path is missing.
	 * @throws SignMeParseException if the response node could not be traversed
	 */
	public String getNodeValueByPath(@NotNull String... nodeNames) throws SignMeParseException {

		// With no names given, the loop is skipped and the text of the response node itself is
		// returned.
		Objects.requireNonNull(nodeNames, "Cannot get node value. NodeNames are null.");

		XmlElement node = responseNode;
		for (String name : nodeNames) {
			try {
				XmlElement child = findChild(node, name);
				if (child != null) {
					node = child;
				} else {
					// A missing node on the path gives null rather than an exception. Only a
					// ParseException is turned into SignMeParseException.
					return null;
				}
			} catch (ParseException e) {
				// The message includes the whole requested path, not just the failing step.
				throw new SignMeParseException("Cannot traverse response node using " + Arrays.toString(nodeNames) + ": " + e.getMessage(), e);
			}
		}
		return node.getTextContent();
	}

	/**
	 * Get a xml node value by the name of the node.
	 *
	 * @param nodeName the node name
	 * @return the node value, or null
	 * @throws SignMeParseException if the node could not be parsed
	 */
	public String getNodeValue(@NotNull String nodeName) throws SignMeParseException {
		Objects.requireNonNull(nodeName, "Cannot get node value. NodeName is null.");
		XmlElement node = getNode(nodeName);
		return node != null ? node.getTextContent() : null;
	}

	/**
	 * Get a xml node value by its name.
	 * Throws an exception if the node could not be found.
	 *
	 * @param nodeName the node name
	 * @return the node value
	 * @throws SignMeParseException if the node could not be found or parsed
	 */
	public String getRequiredNodeValue(@NotNull String nodeName) throws SignMeParseException {
		XmlElement node = getNode(nodeName);
		if (null == node) {
			// The message embeds responseNode as produced by its toString.
			throw new SignMeParseException(nodeName + " node not found in the sign-me's " + responseName + " '" + responseNode + "'.");
		}
		return node.getTextContent();
	}

	/**
	 * Get a xml node by its name.
	 *
	 * @param nodeName the node name
	 * @return the xml node, or null
	 * @throws SignMeParseException if the node could not be parsed
	 */
	public XmlElement getNode(@NotNull String nodeName) throws SignMeParseException {
		try {
			// Looks only at direct children of the response node. Use getNodeValueByPath for
			// deeper nodes.
			return findChild(responseNode, nodeName);
		} catch (ParseException e) {
			throw new SignMeParseException(
					"Could not parse the " + nodeName + " node in sign-me's " + responseName + " '" + responseNode + "': " + e.getMessage(), e);
		}
	}

	private final XmlElement findChild(@NotNull XmlElement node, @NotNull String nodeName) throws ParseException {
		return node.getChild(nodeName);
	}

	/**
	 * Get an enum value from the node by its name.
	 * @param nodeName the node name
	 * @param enumType the enum type
	 * @return the enum constant named by the node value
	 * @param <E> the enum type
	 * @throws SignMeParseException if the node could not be found
	 */
	@Nullable
	public <E extends Enum<E>> E getEnumValue(@NotNull String nodeName, Class<E> enumType) throws SignMeParseException {
		// Never returns null. A missing node throws SignMeParseException, and a value that is not
		// the exact, case-sensitive name of a constant throws IllegalArgumentException.
		return Enum.valueOf(enumType, getRequiredNodeValue(nodeName));
	}

	@Nullable
	public <E extends Enum<E>> E parseEnumValue(@NotNull String nodeName, Function<String, E> enumParser) throws SignMeParseException {
		String value = getNodeValue(nodeName);
		// An absent node gives null without calling the parser. Whatever the parser returns or
		// throws passes through unchanged.
		return value != null ? enumParser.apply(value) : null;
	}

	/**
	 * Get a date value from the node by its name.
	 * @param nodeName the node name
	 * @return the parsed date
	 * @throws SignMeParseException if the node could not be found or the date could not be parsed
	 */
	public Date getDateValue(@NotNull String nodeName) throws SignMeParseException {
		try {
			// A missing node fails in getRequiredNodeValue before any date parsing.
			return DateUtils.parseDate(getRequiredNodeValue(nodeName));
		} catch (ParseException e) {
			throw new SignMeParseException("Cannot parse date value of node '" + nodeName + "': " + e.getMessage(), e);
		}
	}
}
