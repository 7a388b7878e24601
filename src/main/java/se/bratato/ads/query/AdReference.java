/*
 * Value object identifying one ad by id, type and slug, plus a sponsored flag and optional bumped
 * and highlighted flags. The four-argument constructor leaves both optional flags null; the
 * accessors read null as false, while equals and hashCode use all six fields as stored.
 */
package se.bratato.ads.query;

import se.bratato.api.models.AdType;

public class AdReference {

    private final Integer id;
    private final AdType adType;
    private final String slug;
    private final boolean sponsored;
    private final Boolean bumped;
    private final Boolean highlighted;

    public AdReference(Integer id, AdType adType, String slug, boolean sponsored) {
        this(id, adType, slug, sponsored, null, null);
    }

    public AdReference(Integer id, AdType adType, String slug, boolean sponsored, Boolean bumped, Boolean highlighted) {
        this.id = id;
        this.adType = adType;
        this.slug = slug;
        this.sponsored = sponsored;
        this.bumped = bumped;
        this.highlighted = highlighted;
    }

    public boolean hasId() {
        return id != null;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Returns false both when the flag is unset and when it is false; isHighlighted follows the
     * same rule.
     */
    public Boolean isBumped() {
        return bumped != null && bumped;
    }

    public Boolean isHighlighted() {
        return highlighted != null && highlighted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof AdReference) {
            AdReference that = (AdReference)o;

            // adType is compared with ==, so the same instance is required; a null bumped and a
            // false bumped make two references unequal even though isBumped reports false for
            // both.
            return
                sponsored == that.sponsored &&
                (id != null ? id.equals(that.id) : that.id == null) &&
                (adType == that.adType) &&
                (slug != null ? slug.equals(that.slug) : that.slug == null) &&
                (bumped != null ? bumped.equals(that.bumped) : that.bumped == null) &&
                (highlighted != null ? highlighted.equals(that.highlighted) : that.highlighted == null);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result;

        result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (adType != null ? adType.hashCode() : 0);
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        // The primitive sponsored flag contributes 1 or 0, keeping the hash in step with equals.
        result = 31 * result + (sponsored ? 1 : 0);
        result = 31 * result + (bumped != null ? bumped.hashCode() : 0);
        result = 31 * result + (highlighted != null ? highlighted.hashCode() : 0);

        return result;
    }
}
