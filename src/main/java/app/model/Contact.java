package app.model;

/**
 * One contact of the contact list. The header is the band shown over the first row of a group, its
 * position the row it stands on (-1 when none); the section label is the contact's entry in the
 * side index.
 */
public class Contact {
    private int id;
    private String name;
    private String phoneticName;
    private String sortKey;
    private String header;
    private int headerPosition = -1;
    private boolean indexed;
    private String sectionLabel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public boolean hasHeader() {
        return header != null && !header.isEmpty();
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getHeaderPosition() {
        return headerPosition;
    }

    public void setHeaderPosition(int headerPosition) {
        this.headerPosition = headerPosition;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public void setSectionLabel(String sectionLabel) {
        this.sectionLabel = sectionLabel;
    }

    public void clearSection() {
        header = null;
        headerPosition = -1;
        indexed = false;
        sectionLabel = null;
    }
}
