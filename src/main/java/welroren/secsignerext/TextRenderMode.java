package welroren.secsignerext;

/**
 * The text rendering modes set by the Tr operator, in the order of their operand values 0 to 7.
 */
public enum TextRenderMode {
	FILL, STROKE, FILL_STROKE, INVISIBLE, FILL_CLIP, STROKE_CLIP, FILL_STROKE_CLIP, CLIP
}
