/*
 * Collects PDF dictionaries that describe changes between document revisions into separate lists,
 * each created on first use, and writes derived "Prop_" entries into each dictionary as it is
 * added, so callers read the results from the dictionaries themselves. Annotation entries come in
 * through addAdded and addUpdated, form-field entries through addPageEntry and addPageUpdate,
 * signature content through addContent, and extras through addExtra, which records them without
 * writing properties. The getter names do not follow the adders: getAddedEntries returns the
 * annotation lists and getPageEntries the field lists, each merging its updated and added list
 * with updates first.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ChangeSet {
	
    /**
     * Field entries, filled by addPageEntry and addPageUpdate and read through getPageEntries.
     */
    private LinkedList<PdfDictionary> addedEntries;
    private LinkedList<PdfDictionary> updatedEntries;
    
    /**
     * Annotation entries, filled by addAdded and addUpdated and read through getAddedEntries.
     */
    private LinkedList<PdfDictionary> pageEntries;
    private LinkedList<PdfDictionary> pageUpdates;
    private LinkedList<PdfDictionary> extraEntries;
    
    private LinkedList<PdfDictionary> contentEntries;

    /**
     * Stores a newly added annotation dictionary and tags it with Prop_ModAdded plus its name,
     * type, date and page properties.
     */
    public void addAdded(PdfDictionary pageEntry) {
    	   
    	if(this.pageEntries == null) {
    		this.pageEntries = new LinkedList<PdfDictionary>();
    	}   	
    	this.pageEntries.addLast(pageEntry);
        writeAnnotationProperties(pageEntry, false);
    }

    public void addUpdated(PdfDictionary pageEntry) {
    	
    	if(this.pageUpdates == null) {
    		this.pageUpdates = new LinkedList<PdfDictionary>();
    	}       
    	this.pageUpdates.addLast(pageEntry);
        writeAnnotationProperties(pageEntry, true);
    }
    
    /**
     * When only one annotation list exists it is returned live, so changes through the result
     * reach this set. When both exist a new list is built with updates before additions: updates
     * [U1] and additions [A1, A2] give [U1, A1, A2]. When neither exists the result is an
     * immutable empty list.
     */
    public List<PdfDictionary> getAddedEntries()
    {
        if (pageUpdates == null && pageEntries == null) {
            return Collections.<PdfDictionary>emptyList();
        }
        
        if (pageUpdates != null && pageEntries == null)
        {
            return pageUpdates;
        }
        if (pageUpdates == null && pageEntries != null)
        {
            return pageEntries;
        }
        
        return Stream.concat( pageUpdates.stream(), pageEntries.stream() ).collect( Collectors.toList() );        
    }

    /**
     * Stores a signature-content dictionary after writing its Prop_Content, Prop_SignDate,
     * Prop_Signer and Prop_Page entries.
     */
    public void addContent(PdfDictionary pageEntry) {
    	
    	if(this.contentEntries == null) {
    		this.contentEntries = new LinkedList<PdfDictionary>();
    	}
        
        this.contentEntries.addLast(pageEntry);
        setContentProperties(pageEntry);
    }
    
    public List<PdfDictionary> getContent()
    {
        if (contentEntries == null) {
            return Collections.<PdfDictionary>emptyList();
        }
                
        return contentEntries;       
    }
    
    public void addExtra(PdfDictionary pageEntry) {
    	
    	if(this.extraEntries == null) {
    		this.extraEntries = new LinkedList<PdfDictionary>();
    	}
        
        this.extraEntries.addLast(pageEntry);
    }
    
    /**
     * Stores a newly added form-field dictionary and tags it with Prop_ModAdded and its field
     * properties.
     */
    public void addPageEntry(PdfDictionary pageEntry) {
    	
    	if(this.addedEntries == null) {
    		this.addedEntries = new LinkedList<PdfDictionary>();
    	}
        
        this.addedEntries.addLast(pageEntry);
        writeFieldProperties(pageEntry, false);
    }
    
    public void addPageUpdate(PdfDictionary pageEntry) {
    	
    	if(this.updatedEntries == null) {
    		this.updatedEntries = new LinkedList<PdfDictionary>();
    	}
        
        this.updatedEntries.addLast(pageEntry);
        writeFieldProperties(pageEntry, true);
    }
    
    /**
     * Same merge rule as getAddedEntries, applied to the field lists: a single existing list is
     * returned live, and two lists are copied into a new list with updates first.
     */
    public List<PdfDictionary> getPageEntries()
    {
        if (this.updatedEntries == null && this.addedEntries == null) {
            return Collections.<PdfDictionary>emptyList();
        }
        
        if (this.updatedEntries != null && this.addedEntries == null)
        {
            return this.updatedEntries;
        }
        if (this.updatedEntries == null && this.addedEntries != null)
        {
            return this.addedEntries;
        }
        
        return Stream.concat( this.updatedEntries.stream(), this.addedEntries.stream() ).collect( Collectors.toList() );
        
    }
    
    /**
     * Prop_Content is taken from DESCRIPTION, else from FIELD_NAME, else from CONTENTS, and that
     * same DESCRIPTION value later supplies the signer.
     */
    private static void setContentProperties(PdfDictionary dict) {
        final PdfObject defaultContent = dict.getObject(PdfName.CONTENTS);
        final PdfObject content = dict.getObject(PdfName.DESCRIPTION);

        if (content != null) {
            dict.putByName("Prop_Content", content);
        } else if (dict.hasKey(PdfName.FIELD_NAME)) {
            dict.putByName("Prop_Content", dict.getObject(PdfName.FIELD_NAME));
        } else {
            dict.putByName("Prop_Content", defaultContent);
        }
        
        // A DATE entry is parsed and stored as the getTime() value of the parsed date, in
        // milliseconds.
        if (dict.hasKey(PdfName.DATE)) {
            dict.putByName("Prop_SignDate", PdfInteger.valueOf(PdfDateParser.parseDate(PdfStringObject2.fromPdfObject(dict.getObject(PdfName.DATE))).getTime()));
        }
        else
        {
            // the default content carries the timestamp as "(..._<millis>...)"
    	    String temp = defaultContent.toString();
    	    temp = StringUtils.substringBetween(temp, '(', ')');
    	    // Without DATE, CONTENTS must be present and its text must hold the number as the
    	    // second underscore-separated piece: "(a_123_b)" gives "a_123_b", which splits into a,
    	    // 123 and b, so Prop_SignDate becomes 123.
    	    String[] temps = StringUtils.split(temp, '_');
    	    dict.putByName("Prop_SignDate", PdfInteger.valueOf(Long.parseLong(temps[1])));        	
        }

        if (content != null)
        {
            final String contentStr = PdfStringObject2.fromPdfObject(content);
            // The signer is the text before the first semicolon of DESCRIPTION, trimmed, so " X ;
            // Y" gives "X". Without DESCRIPTION no Prop_Signer is written.
            String[] strings = StringUtils.split(contentStr, ';');

            if(0 < ByteArrays.length(strings)){
            	if(strings[0] != null)
            	{
            		dict.putByName("Prop_Signer", PdfStringObject.fromText(strings[0].trim()));
            	}       	
            }
        }
        
        dict.putByName("Prop_Page", PdfInteger.valueOf(dict.getPage()));
    }

    /**
     * Only Prop_Date depends on a DATE key being present. The name, description, value and page
     * entries are written from whatever the lookups return, and the closing flag records whether
     * the entry went to the updated or the added list.
     */
    private static void writeFieldProperties(PdfDictionary dict, boolean update) {
        if (dict.hasKey(PdfName.DATE)) {
            dict.putByName("Prop_Date", PdfInteger.valueOf(PdfDateParser.parseDate(PdfStringObject2.fromPdfObject(dict.getObject(PdfName.DATE))).getTime()));
        }
        dict.putByName("Prop_Name", dict.getObject(PdfName.FIELD_NAME));
        dict.putByName("Prop_NameTU", dict.getObject(PdfName.DESCRIPTION));
        dict.putByName("Prop_Value", dict.getObject(PdfName.VALUE));
        dict.putByName("Prop_Page", PdfInteger.valueOf(dict.getPage()));

        if (update) {
            dict.putByName("Prop_ModUpdate", PdfBoolean.TRUE);
        } else {
            dict.putByName("Prop_ModAdded", PdfBoolean.TRUE);
        }
    }

    /**
     * Annotation counterpart of writeFieldProperties: the name comes from ANNOTATION_NAME, falling
     * back to CONTENTS, and the type comes from SUBTYPE.
     */
    private static void writeAnnotationProperties(PdfDictionary dict, boolean update) {
        if (dict.hasKey(PdfName.DATE)) {
            dict.putByName("Prop_Date", PdfInteger.valueOf(PdfDateParser.parseDate(PdfStringObject2.fromPdfObject(dict.getObject(PdfName.DATE))).getTime()));
        }
        if (dict.hasKey(PdfName.ANNOTATION_NAME)) {
            dict.putByName("Prop_Name", dict.getObject(PdfName.ANNOTATION_NAME));
        } else {
            dict.putByName("Prop_Name", dict.getObject(PdfName.CONTENTS));
        }
        dict.putByName("Prop_Type", dict.getObject(PdfName.SUBTYPE));

        int currentPage = dict.getPage();
        // A negative page means unknown. The scan stops at the first page, counting from 0, whose
        // annotations include one with the same object number, so a match on the third page gives
        // 2. With no match the negative value is stored unchanged.
        if (currentPage < 0) {
            // page unknown: search the pages for an annotation with the same object number
            final int count = dict.document.getPageCount();
            for (int i = 0; i < count; i++) {
                for (PdfDictionary annot : dict.document.getPage(i).getAnnotations()) {
                    if (annot.getObjectNumber() == dict.getObjectNumber()) {
                        currentPage = i;
                        break;
                    }
                }
                // The inner break only leaves the annotation loop, so this check is what also ends
                // the page loop.
                if (currentPage >= 0) {
                    break;
                }
            }
        }
        dict.putByName("Prop_Page", PdfInteger.valueOf(currentPage));

        if (update) {
            dict.putByName("Prop_ModUpdate", PdfBoolean.TRUE);
        } else {
            dict.putByName("Prop_ModAdded", PdfBoolean.TRUE);
        }
    }

    /**
     * Empties the lists but keeps them allocated, so later getters return these emptied live lists
     * instead of fresh immutable ones.
     */
    final void clear() {
        if (this.addedEntries != null) {
            this.addedEntries.clear();
        }
        if (this.updatedEntries != null) {
            this.updatedEntries.clear();
        }
        if (this.pageEntries != null) {
            this.pageEntries.clear();
        }
        if (this.pageUpdates != null) {
            this.pageUpdates.clear();
        }
        if (this.extraEntries != null) {
            this.extraEntries.clear();
        }
        if (this.contentEntries != null) {
            this.contentEntries.clear();
        }
    }
}
