package com.velrotor.reader.model.content.search;

/**
 * A hit on one page of an archived catalog. The page takes part in equality, so hits on two
 * pages of one catalog are two results.
 */
public class ArchiveSearchResult extends SearchResult {

    private static final long serialVersionUID = 1L;

    private final int page;
    private final String thumb;
    private final Snippet snippet;
    private final String edition;
    private final String published;

    /**
     * @param published the publishing date as YYYYMMDD
     * @param thumb     the thumbnail URL of the page, may be null
     */
    public ArchiveSearchResult(String customer, int catalog, int page, String edition, String published, String snippet, String thumb) {
        super(customer, catalog);
        this.page = page;
        this.edition = edition;
        this.published = published;
        this.snippet = new Snippet(snippet);
        this.thumb = thumb;
    }

    public int getPage() {
        return page;
    }

    public String getThumb() {
        return thumb;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    public String getEdition() {
        return edition;
    }

    public String getPublished() {
        return published;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && page == ((ArchiveSearchResult) o).page;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + page;
    }
}
