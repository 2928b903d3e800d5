package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the HTML of release notes: category headings, each followed by a list of its items; a
 * sub-item nests under the item before it. {@link #toString()} gives the HTML.
 */
public final class ReleaseNotesBuilder {

	/** The categories in order, each a heading followed by its items. */
	private final List<Category> categories = new ArrayList<>();

	private static final class Category {
		final String title;
		final List<Item> items = new ArrayList<>();

		Category(String title) {
			this.title = title;
		}
	}

	private static final class Item {
		final String text;
		final List<String> subItems = new ArrayList<>();

		Item(String text) {
			this.text = text;
		}
	}

	/** Starts a new category; the items that follow belong to it. */
	@NotNull
	public ReleaseNotesBuilder category(@NotNull String title) {
		categories.add(new Category(title));
		return this;
	}

	/** Adds an item to the current category (to a category without heading before the first one). */
	@NotNull
	public ReleaseNotesBuilder item(@NotNull String text) {
		currentCategory().items.add(new Item(text));
		return this;
	}

	/** Adds a sub-item to the item before it (to an empty item if there is none). */
	@NotNull
	public ReleaseNotesBuilder subItem(@NotNull String text) {
		List<Item> items = currentCategory().items;
		if (items.isEmpty()) {
			items.add(new Item(""));
		}
		items.get(items.size() - 1).subItems.add(text);
		return this;
	}

	private Category currentCategory() {
		if (categories.isEmpty()) {
			categories.add(new Category(null));
		}
		return categories.get(categories.size() - 1);
	}

	/** The notes as HTML, texts escaped: per category an h3 heading and a ul list. */
	@Override
	public String toString() {
		StringBuilder html = new StringBuilder();
		for (Category category : categories) {
			if (category.title != null) {
				html.append("<h3>").append(StringUtils.escapeHtml(category.title)).append("</h3>\n");
			}
			if (category.items.isEmpty()) {
				continue;
			}
			html.append("<ul>\n");
			for (Item item : category.items) {
				html.append("<li>").append(StringUtils.escapeHtml(item.text));
				if (!item.subItems.isEmpty()) {
					html.append("<ul>");
					for (String subItem : item.subItems) {
						html.append("<li>").append(StringUtils.escapeHtml(subItem)).append("</li>");
					}
					html.append("</ul>");
				}
				html.append("</li>\n");
			}
			html.append("</ul>\n");
		}
		return html.toString();
	}
}
