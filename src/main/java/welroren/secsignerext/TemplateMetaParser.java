package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files of a custom layout (theme), read from the layout's ZIP archive. The default layout
 * has no files.
 */
public class TemplateMetaParser {

	@NotNull
	private final Map<String, byte[]> files = new HashMap<>();

	/** An empty layout: the default one. */
	public TemplateMetaParser() {
	}

	/**
	 * Reads the files of a layout ZIP archive.
	 */
	public TemplateMetaParser(@NotNull byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (!e.isDirectory()) {
					files.put(normalize(e.getName()), in.readAllBytes());
				}
			}
		}
	}

	@NotNull
	private static String normalize(@NotNull String name) {
		return name.startsWith("/") ? name.substring(1) : name;
	}

	public boolean isEmpty() {
		return files.isEmpty();
	}

	/** A link tag naming an icon, e.g. {@code <link rel="icon" href="favicon.ico">}. */
	private static final Pattern ICON_LINK = Pattern.compile("<link[^>]*rel=[\"']?(?:shortcut )?icon[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HREF = Pattern.compile("href=[\"']?([^\"' >]+)", Pattern.CASE_INSENSITIVE);

	/** @return the URL of the favicon that the HTML (a metatags template) links, or null */
	@Nullable
	public static String findFaviconUrl(@Nullable byte[] html) {
		Matcher link = html == null ? null : ICON_LINK.matcher(new String(html, java.nio.charset.StandardCharsets.UTF_8));
		if (link == null || !link.find()) {
			return null;
		}
		Matcher href = HREF.matcher(link.group());
		return href.find() ? href.group(1) : null;
	}

	/** @return the layout's logo ("logo.png", "logo.svg" or "logo.jpg"), or null */
	@Nullable
	public byte[] getLogoData() throws IOException {
		for (String name : new String[] { "logo.png", "logo.svg", "logo.jpg" }) {
			if (files.containsKey(name)) {
				return files.get(name);
			}
		}
		return null;
	}

	/** @return the layout's "favicon.ico", or null */
	@Nullable
	public byte[] getFaviconData() throws IOException {
		return files.get("favicon.ico");
	}

	/** @return the layout's texts in the language from its "messages_<lang>.properties", code to text */
	@NotNull
	public Map<String, String> getLanguageTranslations(@NotNull String lang) {
		Map<String, String> texts = new HashMap<>();
		byte[] data = files.get("messages_" + lang + ".properties");
		if (data != null) {
			Properties p = new Properties();
			try {
				p.load(new java.io.InputStreamReader(new ByteArrayInputStream(data), java.nio.charset.StandardCharsets.UTF_8));
			} catch (IOException e) {
				Logger.warn("Cannot read the layout texts for " + lang + ": " + e.getMessage());
			}
			p.stringPropertyNames().forEach(k -> texts.put(k, p.getProperty(k)));
		}
		return texts;
	}

	/** @return the layout's text of the code in each language that has one, language to text */
	@NotNull
	public Map<String, String> getTranslations(@NotNull String code) {
		Map<String, String> texts = new HashMap<>();
		for (String lang : TranslationProvider.LANGUAGES) {
			String text = getLanguageTranslations(lang).get(code);
			if (text != null) {
				texts.put(lang, text);
			}
		}
		return texts;
	}

	public boolean containsFile(@NotNull String fileName) {
		return files.containsKey(normalize(fileName));
	}

	/**
	 * @return the file of the layout, or null if the layout lacks it
	 */
	@Nullable
	public UploadedFile loadFile(@NotNull String fileName) {
		byte[] data = files.get(normalize(fileName));
		return data == null ? null : new UploadedFile(data, fileName.substring(fileName.lastIndexOf('/') + 1));
	}
}
