/*
 * Checks that an organisation's theme is stored and read back on an embedded Derby database, which
 * is set up once in a temporary directory. The theme covers dashboard settings with logo image
 * ids, texts with translations, and the REST handlers for texts, logo and font uploads, and
 * colours. Most tests write under their own organisation id and then check that a neighbouring id
 * stays empty. The handler tests build a handler with `handler`, whose session belongs to
 * organisation 45, so whatever the handlers write is read back under 45.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.OrgThemeText;

/** The stored theme of an organisation (settings, texts, images) on the embedded Derby database. */
class ThemeStoreTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void open() throws Exception {
		// Runs once before any test, so every test uses the same database and no test may rely on
		// rows from another test being absent.
		PersistenceTest.database(dir);
	}

	@Test
	void dashboardSettingsAndLogos() throws Exception {
		DashboardSettingsService service = new DashboardSettingsService();
		// Nothing is stored yet for organisation 41, so the loaded settings have no id and all
		// logos are unset.
		DashboardSettings fresh = service.loadSettings(41L);
		assertNull(fresh.getId());
		assertTrue(fresh.hasUnsetLogos());

		service.saveSetting("login_trusted_device", true, 41L);
		Long imageId = new ThemeImageTypes().createImage("Logo", null, new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 41L);
		service.setLogoId(imageId, "favicon", 41L);

		DashboardSettings stored = service.loadSettings(41L);
		assertTrue(stored.isTrustedDevice());
		assertEquals(imageId, stored.getFavIconId());
		assertEquals("image/png", MimeTypeResolver.detectMimeType(new ThemeDao().loadImages(41L).get(imageId).getImageData()));
		// Organisation 42 gets none of 41's settings, which shows that settings are kept per
		// organisation.
		assertFalse(service.loadSettings(42L).containsSetting("login_trusted_device"));
	}

	@Test
	void textsWithTranslations() throws Exception {
		TextService texts = new TextService();
		Long textId = texts.createText("serviceName", Map.of("en", "Sign Service", "de", "Signaturdienst"), 43L);

		OrgThemeText text = texts.loadTexts(43L).get("serviceName");
		assertEquals(textId, text.getTextId());
		assertEquals("Signaturdienst", TextService.translateText(text, "de"));
		// `createText` was given no category, yet the stored text reads back as "text".
		assertEquals("text", text.getCategory());
		// Texts are kept per organisation, so 44 sees none of 43's.
		assertTrue(texts.loadTexts(44L).isEmpty());
	}

	@Test
	void textChangedAndTextAddedInOneSave() throws Exception {
		// One text already exists in organisation 45, so the single save below has to update it
		// and also add a new one.
		new TextService().createText("serviceName", Map.of("en", "Sign Service"), 45L);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("serviceName", Map.of("en", "Signing Service"));
			data.put("welcomeText", Map.of("en", "Welcome"));
			// The handler gets the permission that names `updateThemeTexts`, and the method is
			// called directly on the open connection, bypassing request dispatch.
			handler(ThemeTextsHandler::new, "POST /rest/custom/v1/Text HTTP/1.1\r\nHost: localhost\r\n\r\n",
					"welroren.secsignid.rest.custom.v1.Text.updateThemeTexts").updateThemeTexts(data, ctx, con);
			// The writes are committed on `con` before `loadTexts` reads them back through a new
			// `TextService`.
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		Map<String, OrgThemeText> texts = new TextService().loadTexts(45L);
		assertEquals("Signing Service", TextService.translateText(texts.get("serviceName"), "en"));
		assertEquals("Welcome", TextService.translateText(texts.get("welcomeText"), "en"));
	}

	/** A theme resource for the request of a dashboard session with the given permissions. */
	static <T extends BaseThemeHandler> T handler(java.util.function.Supplier<T> type, String request, String... permissions) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1));
		HttpRequest3 http = new HttpRequest3(in);
		http.readBody(in);
		// The supplier gives a fresh handler for each call, so handlers do not share response
		// data.
		T handler = BaseRequestHandler.create(type, new HttpExchange(null, http, new EntityKind(http.getPath(), null), null));
		// The parsed session is replaced by an authenticated admin of organisation 45 that holds
		// only the given permissions; with no permissions, calls are refused.
		handler.session = new ExternalUserSession("k1", "admin", null, null, 45L);
		handler.session.setPermissions(Set.of(permissions));
		handler.session.markAuthenticated();
		return handler;
	}

	static ThemeColorsHandler colors(String... permissions) throws Exception {
		// A GET request is enough here, because the tests call the colour methods directly instead
		// of routing by method.
		return handler(ThemeColorsHandler::new, "GET /rest/custom/v1/Color HTTP/1.1\r\nHost: localhost\r\n\r\n", permissions);
	}

	@Test
	void logoUploadBecomesFavicon() throws Exception {
		// The multipart body uses boundary "b" and has three parts: a "type" field, a PNG logo
		// file and an empty font file.
		String body = "--b\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nfavicon\r\n--b\r\nContent-Disposition: form-data; name=\"logo_file\"; filename=\"l.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n\u0089PNG\r\n\u001a\n\r\n"
				// the font input left empty, as a browser sends it
				+ "--b\r\nContent-Disposition: form-data; name=\"font_file\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n--b--\r\n";
		// Content-Length is `body.length()`, which equals the byte count because of the encoding
		// used in `handler`.
		String request = "POST /rest/custom/v1/Theme HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=b\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		ThemeLogosAndFontsHandler upload = handler(ThemeLogosAndFontsHandler::new, request, "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos");
		RequestContext ctx = RequestContext.getCurrent();
		upload.doPost(ctx, null);
		Long imageId = (Long) upload.responseData.get("orgthemeimageid");
		assertNotNull(imageId);
		assertEquals(imageId, new DashboardSettingsService().loadSettings(45L).getFavIconId());
		// The font part has an empty filename and no content, so no font is stored and no font id
		// is returned.
		assertNull(upload.responseData.get("orgthemefontid"));

		// The same request with the PNG bytes of the file part replaced by text must be refused
		// with 400.
		String script = request.replace("\u0089PNG\r\n\u001a\n", "<script>x");
		assertEquals(400, assertThrows(WorkflowException.class,
				() -> handler(ThemeLogosAndFontsHandler::new, script, "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos").doPost(ctx, null)).getHttpStatus());
	}

	@Test
	void themeColoursResource() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			ThemeColorsHandler admin = colors("welroren.secsignid.rest.custom.v1.Color.getThemeColors", "welroren.secsignid.rest.custom.v1.Color.updateThemeColors");
			admin.updateThemeColors(Map.of("--primary", "#112233", "name", "ignored"), ctx, con);
			admin.doGet(ctx, con);
			assertEquals(Map.of("--primary", "#112233"), admin.responseData.get("colors"));
			admin.doDelete(ctx, con);
			// After the delete, reading the colours gives an empty map.
			assertEquals(Map.of(), admin.getThemeColors(ctx, con).get("colors"));

			// A handler with no permissions gets 403 on GET.
			WorkflowException refused = assertThrows(WorkflowException.class, () -> colors().doGet(ctx, con));
			assertEquals(403, refused.getHttpStatus());
		} finally {
			// Rolled back, so the colour changes do not stay in the shared database.
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}
}
