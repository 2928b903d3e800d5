package welroren.secsignerext;

/** Marker interface for font instances. */
public interface FontSource
	{}
