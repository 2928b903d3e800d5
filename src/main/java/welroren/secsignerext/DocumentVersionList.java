/*
 * Keeps the document's revisions in a linked list with the newest at the head. addVersion numbers
 * each revision by the count already held and pushes it to the front, so the first one added ends
 * at the tail with number 0. sortByXrefOffset reorders and renumbers the list by linking each
 * catalog's Prev offset to the Prop_XRefByteOffset of an earlier revision. Lookups search from the
 * head, so the newest revision with a matching xref entry wins.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

public class DocumentVersionList implements Iterable<DocumentRevision>
{
    protected LinkedList<DocumentRevision> versions;

    public DocumentVersionList() {
        this.versions = new LinkedList<DocumentRevision>();
    }

    public DocumentRevision addVersion(final PdfDictionary catalog) {
        final DocumentRevision version = new DocumentRevision(catalog, this.versions.size());
        this.versions.addFirst(version);
        return version;
    }

    public int size() {
        return this.versions.size();
    }

    public int indexOf(final DocumentRevision version) {
        return this.versions.indexOf(version);
    }

    /**
     * Resets every revision before dropping them from the list.
     */
    public void clear() {
        for(DocumentRevision revision : this.versions)
        {
        	revision.reset();
        }
        this.versions.clear();
    }

    /**
     * Rebuilds the chain one revision per pass. A catalog with no Prev, or with Prev 0, is
     * appended as the oldest, and one whose Prev equals the offset of the revision taken last goes
     * to the front. With A (offset 100, no Prev), B (500, Prev 100) and C (900, Prev 500), pass
     * one takes A, pass two puts B before it, and the last remaining C goes to the front
     * unchecked, giving C, B, A. Passes are capped at the revision count, so a broken chain still
     * ends the loop.
     */
    public void sortByXrefOffset() {
        if (this.versions.size() < 2) {
            return;
        }
        int currentOffset = -1;
        final List<DocumentRevision> versionsTmp = new LinkedList<DocumentRevision>(this.versions);
        final List<DocumentRevision> sortedList = new LinkedList<DocumentRevision>();
        final int elementCount = versionsTmp.size();
        int scanCount = 0;
        while (!versionsTmp.isEmpty() && scanCount < elementCount) {
            final Iterator<DocumentRevision> itr = versionsTmp.iterator();
            while (itr.hasNext()) {
                final DocumentRevision version = itr.next();
                final PdfDictionary catalog = version.getCatalog();
                if (catalog.getObject(PdfName.PREV) == null) {
                    sortedList.add(version);
                    currentOffset = ((PdfNumber) catalog.getByName("Prop_XRefByteOffset")).intValue();
                    itr.remove();
                    break;
                }
                final int prevOffset = ((PdfNumber) catalog.getObject(PdfName.PREV)).intValue();
                if (prevOffset == 0) {
                    sortedList.add(version);
                    currentOffset = ((PdfNumber) catalog.getByName("Prop_XRefByteOffset")).intValue();
                    itr.remove();
                    break;
                }
                if (prevOffset == currentOffset) {
                    sortedList.add(0, version);
                    currentOffset = ((PdfNumber) catalog.getByName("Prop_XRefByteOffset")).intValue();
                    itr.remove();
                    break;
                }
            }
            if (versionsTmp.size() == 1) {
                sortedList.add(0, versionsTmp.remove(0));
            }
            ++scanCount;
        }
        // Revisions left here reach no other revision through their offsets, and in that case the
        // list keeps its old order and numbers.
        if (!versionsTmp.isEmpty()) {
            Logger.warn("Found trailers which are not connected by the xref offsets to another document version.");
            Logger.warn(versionsTmp.toString());
        }
        if (sortedList.size() != this.versions.size()) {
            Logger.warn("The list with sorted PDF trailer is not the same size as the original trailer/versions list. Leave them unsorted.");
        }
        else {
            int ver = 0;
            // Numbers from the tail, so the oldest revision gets 0 and the head the highest, as
            // addVersion does.
            for (final ListIterator<DocumentRevision> it = sortedList.listIterator(this.versions.size()); it.hasPrevious();) {
                (it.previous()).setVersion(ver++);
            }
            this.versions = (LinkedList<DocumentRevision>) sortedList;
        }
    }

    @Override
    public Iterator<DocumentRevision> iterator() {
        return this.versions.iterator();
    }

    /**
     * Catalogs are gathered into a set, so duplicates collapse and list order is not kept.
     * Revisions without a catalog are skipped.
     */
    public Collection<PdfDictionary> collectDictionaries() {
        return this.versions.stream().map(DocumentRevision::getCatalog).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Returns the head catalog, which is the newest. The list must not be empty, because peekFirst
     * returns null there.
     */
    public PdfDictionary getFirstDictionary() {
        return this.versions.peekFirst().getCatalog();
    }

    public PdfDictionary getLastDictionary() {
        return this.versions.peekLast().getCatalog();
    }

    /**
     * Returns the version number, not the list position, of the newest revision holding an xref
     * entry for the object number. It returns 0 when none does, which cannot be told apart from
     * version 0.
     */
    public int findVersionIndex(final int number) {
        for (final DocumentRevision version : this.versions) {
            if (version.hasXrefEntry(number)) {
                return version.getVersion();
            }
        }
        return 0;
    }

    /**
     * Counts from the tail: with three revisions, 0 gives position 2, the oldest.
     */
    public DocumentRevision getVersionFromEnd(final int number) {
        return this.getVersionAt(this.size() - number - 1);
    }

    /**
     * Position 0 uses peekFirst, so an empty list yields null instead of an exception.
     */
    final DocumentRevision getVersionAt(final int number) {
        if (number == 0) {
            return this.versions.peekFirst();
        }
        return this.versions.get(number);
    }

    /**
     * Searches the positions after the given revision, toward older ones, and returns the first
     * with an xref entry for the number, or null if none has one. An unknown revision gives index
     * -1, so the whole list is searched.
     */
    public DocumentRevision findNextVersion(final DocumentRevision version, final int number) {
        final int versionIndex = this.indexOf(version);
        for (int count = this.size(), i = versionIndex + 1; i < count; ++i) {
            final DocumentRevision v = this.versions.get(i);
            if (v.hasXrefEntry(number)) {
                return v;
            }
        }
        return null;
    }
}
