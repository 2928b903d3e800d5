package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * A TR-ESOR XAIP container (version 1.1 or 1.2) received in an archive or verify request, kept as
 * its XML element.
 */
public class XaipContainer {

    @NotNull
    private final XmlElement xmlElement;

    /**
     * @param version12 true for an XAIP of TR-ESOR 1.2, false for 1.1
     * @param requestName name of the request that carried the container
     * @param submission true if the container is submitted for archiving, false if only examined
     */
    public XaipContainer(boolean version12, @NotNull XmlElement xmlElement, @NotNull String requestName, boolean submission) {
        this.xmlElement = xmlElement;
    }

    @NotNull
    public XmlElement getXmlElement() {
        return xmlElement;
    }
}
