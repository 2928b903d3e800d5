package welroren.secsignerext;

/**
 * A qualified XML name together with its text content.
 */
public class QualifiedName extends XmlNode implements Comparable<QualifiedName>, XmlQualifiedName
{

	private XmlTag owner;
	private String prefix;
	private String localName;
	private String text;

	
	/**
	 * Construct a QualifiedName.
	 *
	 * @param owner_ The tag used to resolve namespaces.
	 * @param qname_ The qualified name, optionally with a prefix separated by a colon.
	 * @param content_ The text content.
	 */
	public QualifiedName(XmlTag owner_, String qname_, String content_)
	{
		owner=owner_;
        text=content_;

        int colon=qname_.indexOf(':');
        if(colon>0 && colon+1<qname_.length()) {
            this.prefix =qname_.substring(0, colon);
            this.localName =qname_.substring(colon +1);
        }
        else {
            this.prefix =null;
            this.localName =qname_;
        }
	}

	/**
	 * get the prefix.
	 *
	 * @return The prefix.
	 * 
	 */
	@Override
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * get the namespace URI.
	 *
	 * @return The namespace URI, or an empty string if there is no prefix.
	 * 
	 */
	public String getNamespaceUri()
	{
		return (prefix==null ? "" : owner.resolveNamespace(prefix));
	}

    @Override
    public String resolveNamespaceUri(String prefix_) {
        return owner.resolveNamespace(prefix_);
    }

    /**
	 * get the local name.
	 *
	 * @return The local name.
	 * 
	 */
	@Override
	public String getLocalName()
	{
		return localName;
	}

	public String getQualifiedName()
	{
		if(null!=prefix) {
			return prefix+":" +localName;
		}
		return localName;
	}
	
	public String asText(boolean exclWhitespaces_)
	{
        String t2=text;
        if(exclWhitespaces_) {
            t2=StringUtils.trim(t2);
            t2=StringUtils.replace(t2,"","");
            t2=StringUtils.replace(t2,"","");
            t2=StringUtils.replace(t2,"","");
            t2=StringUtils.replace(t2,"\t","");
            t2= StringUtils.replace(t2,new String(new char[]{}),"");
            t2=StringUtils.replace(t2,new String(new char[]{}),"");
        }
        return t2;
    }

	/*
	 * A qualified name has no child elements.
	 */
	@Override
	public NodeList getChildren()
	{
		return new NodeList();
	}

	/*
	 * A qualified name has no attributes.
	 */
	@Override
    public NodeList getAttributeNodes()
	{
		return new NodeList();
	}
	
    @Override
    public int compareTo(QualifiedName other_) {
        
        int c=getNamespaceUri().compareTo(other_.getNamespaceUri());
        
        if(c!=0) {
            return c;
        }
        
        return getLocalName().compareTo(other_.getLocalName());
    }
    
    
    @Override
    public String toString() {
        return asText(false);
    }
	
}
