package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Searches the Signature Portal manual, shipped as the classpath text {@code /manual/manual.txt}
 * with one section per blank-line separated paragraph: answers the sections that contain a word
 * (four letters or more) of the question, or "" when the manual is absent or nothing matches.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ManualSearchService {

	@NotNull
	public String search(String question) {
		if (StringUtils.isEmpty(question)) {
			return "";
		}
		String manual;
		try (InputStream in = ManualSearchService.class.getResourceAsStream("/manual/manual.txt")) {
			if (in == null) {
				return "";
			}
			manual = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedWrapperException(e);
		}
		List<String> words = Arrays.stream(question.toLowerCase(Locale.ROOT).split("\\W+"))
				.filter(w -> w.length() >= 4).collect(Collectors.toList());
		return Arrays.stream(manual.split("\\R\\s*\\R"))
				.filter(section -> words.stream().anyMatch(section.toLowerCase(Locale.ROOT)::contains))
				.collect(Collectors.joining("\n\n"));
	}
}
