package welroren.secsignerext;

/** This is the default XmlParser implementation. */
public final class DefaultXmlParser extends XmlParser {}
