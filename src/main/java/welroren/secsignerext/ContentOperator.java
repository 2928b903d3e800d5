package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * All PDF content operator symbols.
 */
public enum ContentOperator {

  /**
   * Constant names follow the operator symbols and are case-sensitive, so q and Q are separate
   * entries. Symbols that are not valid Java identifiers use spelled-out names such as f_STAR or
   * SINGLE_QUOTE.
   */
  BX("BX"),
  EX("EX"),
  q("q"),
  Q("Q"),
  cm("cm"),
  w("w"),
  J("J"),
  j("j"),
  M("M"),
  d("d"),
  ri("ri"),
  i("i"),
  gs("gs"),
  m("m"),
  l("l"),
  c("c"),
  v("v"),
  y("y"),
  h("h"),
  re("re"),
  S("S"),
  s("s"),
  f("f"),
  F("F"),
  f_STAR("f*"),
  B("B"),
  B_STAR("B*"),
  b("b"),
  b_STAR("b*"),
  n("n"),
  W("W"),
  W_STAR("W*"),
  CS("CS"),
  cs("cs"),
  SC("SC"),
  SCN("SCN"),
  sc("sc"),
  scn("scn"),
  G("G"),
  g("g"),
  RG("RG"),
  rg("rg"),
  K("K"),
  k("k"),
  sh("sh"),
  Do("Do"),
  BI("BI"),
  ID("ID"),
  EI("EI"),
  Tc("Tc"),
  Tw("Tw"),
  Tz("Tz"),
  TL("TL"),
  Tf("Tf"),
  Tr("Tr"),
  Ts("Ts"),
  BT("BT"),
  ET("ET"),
  Td("Td"),
  TD("TD"),
  Tm("Tm"),
  T_STAR("T*"),
  Tj("Tj"),
  SINGLE_QUOTE("'"),
  DOUBLE_QUOTE("\""),
  TJ("TJ"),
  d0("d0"),
  d1("d1"),
  MP("MP"),
  DP("DP"),
  BMC("BMC"),
  BDC("BDC"),
  EMC("EMC");

  private final String symbol;

  /**
   * This must be declared before the static block below. Static initializers run in textual order,
   * so otherwise the block would put entries into a null map.
   */
  private static final Map<String, ContentOperator> SYMBOL_LOOKUP = new HashMap<>();

  /**
   * Builds a lookup map to map a symbol back to its enum entry.
   */
  static {
    for (ContentOperator e : values()) {
      // Symbols must stay unique, because a duplicate would silently replace the earlier constant
      // in the lookup.
      SYMBOL_LOOKUP.put(e.symbol, e);
    }
  }

  // Final content operator sets for use by the parser
  static final Set<ContentOperator> PATH_PAINT_OPS = EnumSet.of(S, s, f, F, f_STAR, B, B_STAR, b, b_STAR, n),
      CLIP_OPS = EnumSet.of(W, W_STAR),
      TYPE3_OPS = EnumSet.of(d0, d1),
      PAIR_OPEN_OPS = EnumSet.of(q, BX, BDC, BMC),
      /**
       * BDC and BMC are both closed by EMC, so this set has one entry fewer than the opening set.
       */
      PAIR_CLOSE_OPS = EnumSet.of(Q, EX, EMC),
      // combined sets, built in the static block below
      STANDALONE_OPS,
      TEXT_OBJECT_OPS,
      PATH_OBJECT_OPS;

  // Basic content operator sets
  private static final Set<ContentOperator> GRAPHICS_STATE_OPS = EnumSet.of(w, J, j, M, d, ri, i, gs, q, Q),
      CTM_OPS = EnumSet.of(cm),
      PATH_CONSTRUCTION_OPS = EnumSet.of(m, l, c, v, y, h, re),
      TEXT_STATE_OPS = EnumSet.of(Tc, Tw, Tz, TL, Tf, Tr, Ts),
      TEXT_POSITION_OPS = EnumSet.of(Td, TD, Tm, T_STAR),
      TEXT_SHOW_OPS = EnumSet.of(Tj, TJ, SINGLE_QUOTE, DOUBLE_QUOTE),
      COLOR_OPS = EnumSet.of(CS, cs, SC, SCN, sc, scn, G, g, RG, rg, K, k),
      MARKED_CONTENT_OPS = EnumSet.of(MP, DP, BMC, BDC, EMC),
      COMPATIBILITY_OPS = EnumSet.of(BX, EX);

  // Static initializer block to build complex sets from basic sets
  static {
    // This block must stay below the basic set declarations, or EnumSet.copyOf would receive null.
    // BT, ET, Do, sh and BI are in none of the combined sets; the parser handles them in its own
    // cases.
    STANDALONE_OPS = EnumSet.copyOf(GRAPHICS_STATE_OPS);
    TEXT_OBJECT_OPS = EnumSet.copyOf(GRAPHICS_STATE_OPS);
    PATH_OBJECT_OPS = EnumSet.copyOf(PATH_CONSTRUCTION_OPS);

    STANDALONE_OPS.addAll(CTM_OPS);
    STANDALONE_OPS.addAll(COLOR_OPS);
    STANDALONE_OPS.addAll(TEXT_STATE_OPS);
    STANDALONE_OPS.addAll(MARKED_CONTENT_OPS);
    STANDALONE_OPS.addAll(COMPATIBILITY_OPS);

    TEXT_OBJECT_OPS.addAll(COLOR_OPS);
    TEXT_OBJECT_OPS.addAll(TEXT_STATE_OPS);
    TEXT_OBJECT_OPS.addAll(TEXT_SHOW_OPS);
    TEXT_OBJECT_OPS.addAll(TEXT_POSITION_OPS);
    TEXT_OBJECT_OPS.addAll(MARKED_CONTENT_OPS);
    TEXT_OBJECT_OPS.addAll(COMPATIBILITY_OPS);
  }

  /**
   * Private constructor for enum.
   *
   * @param symbolFromLookup string symbol for operator
   */
  ContentOperator(@NotNull String symbolFromLookup) {
    symbol = symbolFromLookup;
  }

  /**
   * Overrides string representation of enum elements.
   *
   * @return symbol describing the operator
   */
  @Override
  @NotNull
  public String toString() {
    return symbol;
  }

  /**
   * Retrieves a {@link ContentOperator} enum entry by its corresponding symbol.
   * <p>
   * This method provides fast lookup of content operator enum elements using a pre-built static lookup map.
   *
   * @param symbol the string representation of the content operator
   *
   * @return the {@link ContentOperator} corresponding to the given symbol,
   *         or {@code null} if no matching operator exists
   */
  static ContentOperator fromSymbol(String symbol) {
    // The lookup is exact and case-sensitive. An unknown symbol returns null and never throws.
    return SYMBOL_LOOKUP.get(symbol);
  }

  public byte[] toBytes() {
    // All symbols are ASCII, so each character gives one byte; for example, "f*" gives two bytes.
    return symbol.getBytes(StandardCharsets.UTF_8);
  }
}
