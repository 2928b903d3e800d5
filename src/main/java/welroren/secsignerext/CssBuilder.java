package welroren.secsignerext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A {@code CssBuilder} builds CSS output for use in HTML files.
 */
public class CssBuilder {
	/** The available variables with their values */
	private Map<String, String> variables;
	/** The used css fontfaces, null for initially unused */
	private List<Quadruple<String, String, Integer, String>> fontFaces;
	/** The selector that is used to enforce the used settings */
	private String selector;
	/** An indication that a style tag should be used */
	private boolean styleTagEnabled;

	/**
	 * Creates a new {@code CssBuilder}.
	 */
	public CssBuilder() {
		// LinkedHashMap keeps insertion order. Putting a key again replaces its value but keeps
		// its first position.
		variables = new LinkedHashMap<>();
	}
	
	/**
	 * Returns a new CSS builder.
	 * 
	 * @return a new CSS builder
	 */
	public static CssBuilder create() {
		return new CssBuilder();
	}
	
	/**
	 * Indicates, that the resulting CSS should include a style-tag.
	 * 
	 * @return the current CSS builder
	 */
	public CssBuilder withStyleTag() {
		this.styleTagEnabled = true;
		return this;
	}
	
	/**
	 * Adds the specified property, where the id is given with a predefined prefix.
	 * 
	 * @param  prefix  the prefix for the property
	 * @param  id      the short id of the property
	 * @param  value   the value of the key
	 * @return the current css builder
	 */
	public CssBuilder addPrefixedProperty(String prefix, String id, String value) {
		// For example, prefix "--fs-" and id "title" give the key "--fs-title".
		variables.put(prefix + id, value);
		return this;
	}
	
	/**
	 * Adds the specified property.
	 * 
	 * @param  key     the key of the property
	 * @param  value   the value of the key
	 * @return the current css builder
	 */
	public CssBuilder addProperty(String key, String value) {
		variables.put(key, value);
		return this;
	}
	
	/**
	 * Adds the provided font with the given weight to the css as an entry
	 * 
	 * <pre>
	 * @font-face {
  		font-family: $name;
  		font-style: $italic;
  		font-weight: $weight;
  		src: url($source);
   }
	 * </pre>
	 * 
	 * @param  name    the font's family name
	 * @param  italic  the font style used
	 * @param  weight  the weight used
	 * @param  source  the source of the font file
	 * @return the current css builder
	 */
	public CssBuilder addFontFace(String name, String italic, Integer weight, String source) {
		// Each call overwrites "--font-family", so the last face added wins.
		return addFontFace(name, italic, weight, source, "--font-family");
	}
	
	/**
	 * Adds the provided font with the given weight to the css as an entry
	 * 
	 * <pre>
	 * @font-face {
  		font-family: $name;
  		font-style: $italic;
  		font-weight: $weight;
  		src: url($source);
   }
	 * </pre>
	 * 
	 * @param  name          the font's family name
	 * @param  italic        the font style used
	 * @param  weight        the weight used
	 * @param  source        the source of the font file
	 * @param  variableName  the variable where the family should be appended
	 * @return the current css builder
	 */
	public CssBuilder addFontFace(String name, String italic, Integer weight, String source, String variableName) {
		// Stays null until a face is added. getVariables relies on this to decide whether to add
		// "--email-fontfaces".
		if(fontFaces == null) {
			fontFaces = new LinkedList<>();
		}

		// add font as face to use
		fontFaces.add(new Quadruple<>(name, italic, weight, source));
		// add the entry as variable
		return addProperty(variableName, name);
	}
		
	/**
	 * Sets a given selector to enforce the passed settings.
	 * 
	 * @param  selector  the selector to be set
	 * @return the current css builder
	 */
	public CssBuilder setSelector(String selector) {
		this.selector = selector;
		return this;
	}
	
	/**
	 * Returns a string joined by the given keys.
	 * 
	 * @return the joined property string
	 */
	private final String joinProperties() {
		// Entries are joined with ";\n" and the last one gets no semicolon, so {a: 1, b: 2}
		// becomes "a: 1;\nb: 2".
		return variables.entrySet()
				  .stream()
				  .map((em) -> em.getKey() + ": " + em.getValue())
				  .collect(Collectors.joining(";" + '\n'));
	}
	
	/**
	 * Adds the font faces to the creator.
	 * 
	 * @return the of font face styles
	 */
	private final String buildFontFaces() {
		StringBuilder builder = new StringBuilder();
		if(styleTagEnabled) {
			builder.append("<style>").append('\n');
		}
		
		if(fontFaces != null) {
			for(Quadruple<String, String, Integer, String> entry : fontFaces) {
				// A null style is written as "normal" and a null weight as "500".
				builder
					.append("@font-face {")
					.append('\n')
					.append("font-family: \"")
					.append(entry.getFirst())
					.append("\";")
					.append('\n')
					.append("font-style: \"")
					.append(Objects.toString(entry.getSecond(), "normal"))
					.append("\";")
					.append('\n')
					.append("font-weight: \"")
					.append(Objects.toString(entry.getThird(), "500"))
					.append("\";")
					.append('\n')
					.append("src: url(")
					.append(entry.getFourth())
					.append(");")
					.append('\n')
					.append("}")
					.append('\n')
					.append('\n');
			}
		}
		
		if(styleTagEnabled) {
			builder.append("</style>").append('\n');
		}
		return builder.toString();
	}
	
	/**
	 * Builds the style block that shall be appended to the file.
	 * 
	 * @return the style block
	 */
	public String buildStyleBlock() {
		StringBuilder builder = new StringBuilder();
		if(styleTagEnabled) {
			builder.append("<style>").append('\n');
		}
		
		// The selector gets a leading ":", so "root" becomes ":root {".
		if(StringUtils.isNotEmpty(selector)) { 
			builder
				.append(":").append(selector).append(" {").append('\n')		
				.append(joinProperties())
				.append('\n').append(" } ").append('\n');
		} else {
			builder
				.append(joinProperties());
		}
		
		if(styleTagEnabled) {
			builder.append("</style>").append('\n');
		}
		
		return builder.toString();
	}
	
	/**
	 * Processes the font faces that should be appended. 
	 * 
	 * @return the string builder that stores the font faces
	 */
	public String getFontFaceCss() {
		return buildFontFaces();
	}

	/**
	 * Processes and combines the fontfaces and all other style elements.
	 * 
	 * @return the string builder that stores all style elements.
	 */
	public String getFullCss() {
		// With the style tag enabled, each part is wrapped in its own style element.
		return getFontFaceCss() + "\n\n" + buildStyleBlock();
	}	
	
	/**
	 * Returns the variables, including the font faces if any were added.
	 * 
	 * @return an unmodifiable map of the variables
	 */
	public Map<String, Object> getVariables() {
		if(fontFaces != null) {
			// The font face CSS is added under "--email-fontfaces" next to the variables.
			Map resultMap = MapMerger.merge(variables, Collections.singletonMap("--email-fontfaces", this.getFontFaceCss()));
			return Collections.unmodifiableMap(resultMap);
		} else {
			return Collections.unmodifiableMap(variables);
		}
	}
}
