/*
 * Value type for a category with an id, a name and a deactivated flag; it is compared and hashed
 * over all three fields.
 */
package se.bratato.api.models.response;

public class Category {

    private Boolean deactivated;
    private Integer id;
    private String name;

    /**
     * Leaves deactivated null, so a category built here reports that it is not deactivated.
     */
    public Category(final Integer id, final String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Treats null as false, so only an explicit true counts.
     */
    public boolean isDeactivated() {
        return deactivated != null && deactivated;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof Category)) {
            result = false;
        } else {
            final Category category = (Category)o;
            if (id != null ? !id.equals(category.id) : category.id != null) {
                result = false;
            } else if (name != null ? !name.equals(category.name) : category.name != null) {
                result = false;
            } else if (deactivated != null ?
                !deactivated.equals(category.deactivated) : category.deactivated != null) {
                // A deactivated of null and one of false differ here, even though isDeactivated
                // returns false for both, so two such categories are not equal.
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (deactivated != null ? deactivated.hashCode() : 0);
        return result;
    }
}
