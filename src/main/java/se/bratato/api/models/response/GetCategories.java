/*
 * Holds the category list and describes each category by its id, name, child ids, ad types,
 * top-level type, deactivation flag, and available and default serp layout strings. Category.Type
 * links each top-level kind to a lowercase string and three Android drawable resource ids, for the
 * color, mono and search icons. Equality and hash codes at both levels compare every field
 * null-aware, and the category list is compared in order.
 */
package se.bratato.api.models.response;

import com.efritin.R;

import java.util.List;

import se.bratato.api.models.AdType;

public class GetCategories {

    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof GetCategories)) { return false; }

        GetCategories that = (GetCategories)o;

        return !(categories != null ? !categories.equals(that.categories) : that.categories != null);

    }

    @Override
    public int hashCode() {
        return categories != null ? categories.hashCode() : 0;
    }

    public static class Category {

        private Integer id;
        private String name;
        /**
         * Children are held as Integer ids, not as Category objects.
         */
        private List<Integer> children;
        private List<AdType> adTypes;
        private Type type;
        private Boolean deactivated;
        private List<String> availableSerpLayouts;
        private String defaultSerpLayout;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<Integer> getChildren() {
            return children;
        }

        public List<AdType> getAdTypes() {
            return adTypes;
        }

        public Type getType() {
            return type;
        }

        /**
         * Treats a missing flag as false: null and FALSE both give false, and only TRUE gives
         * true.
         */
        public boolean isDeactivated() {
            return deactivated != null && deactivated;
        }

        public List<String> getAvailableSerpLayouts() {
            return availableSerpLayouts;
        }

        public String getDefaultSerpLayout() {
            return defaultSerpLayout;
        }

        //region Equality and hashcode
        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof Category)) { return false; }

            Category category = (Category)o;

            if (id != null ? !id.equals(category.id) : category.id != null) { return false; }
            if (name != null ? !name.equals(category.name) : category.name != null) { return false; }
            if (children != null ? !children.equals(category.children) : category.children != null)
            { return false; }
            if (adTypes != null ? !adTypes.equals(category.adTypes) : category.adTypes != null) {
                return false;
            }
            // Enum constants are singletons, so a reference comparison is enough and also handles
            // null on either side.
            if (type != category.type) { return false; }
            // Compares the boxed Boolean, so a null flag and FALSE make two categories unequal
            // even though isDeactivated returns false for both.
            if (deactivated != null ?
                    !deactivated.equals(category.deactivated) :
                    category.deactivated != null) { return false; }
            if (availableSerpLayouts != null ?
                    !availableSerpLayouts.equals(category.availableSerpLayouts) :
                    category.availableSerpLayouts != null) { return false; }
            return !(defaultSerpLayout != null ?
                    !defaultSerpLayout.equals(category.defaultSerpLayout) :
                    category.defaultSerpLayout != null);

        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (children != null ? children.hashCode() : 0);
            result = 31 * result + (adTypes != null ? adTypes.hashCode() : 0);
            // Enum hashCode is identity-based, so this term, and with it the whole result, can
            // differ between JVM runs while staying consistent within one run.
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (deactivated != null ? deactivated.hashCode() : 0);
            result = 31 * result + (availableSerpLayouts != null ? availableSerpLayouts.hashCode() :
                    0);
            result = 31 * result + (defaultSerpLayout != null ? defaultSerpLayout.hashCode() : 0);
            return result;
        }
        //endregion

        public enum Type {
            /**
             * The arguments are, in order, the vertical string, the color icon, the mono icon and
             * the search icon, matching the constructor's parameters; swapping two ids would show
             * the wrong icon with no error.
             */
            VEHICLES("vehicles", R.drawable.icon_car_36, R.drawable.icon_car_mono_36,
                    R.drawable.icon_car),
            PROPERTY("property", R.drawable.icon_house_36, R.drawable.icon_house_mono_36,
                    R.drawable.icon_house),
            ELECTRONICS("electronics", R.drawable.icon_cellphone_36,
                    R.drawable.icon_cellphone_mono_36, R.drawable.icon_cellphone),
            HOME("home", R.drawable.icon_stove_36, R.drawable.icon_stove_mono_36,
                    R.drawable.icon_stove),
            FASHION("fashion", R.drawable.icon_watch_36, R.drawable.icon_watch_mono_36,
                    R.drawable.icon_watch),
            ANIMALS("animals", R.drawable.icon_animal_36, R.drawable.icon_animal_mono_36,
                    R.drawable.icon_animal),
            HOBBY("hobby", R.drawable.icon_ball_36, R.drawable.icon_ball_mono_36,
                    R.drawable.icon_ball),
            SERVICES("services", R.drawable.icon_hammer_wrench_36,
                    R.drawable.icon_hammer_wrench_mono_36, R.drawable.icon_hammer_wrench),
            BUSINESS("business", R.drawable.icon_industry_36, R.drawable.icon_industry_mono_36,
                    R.drawable.icon_industry),
            EDUCATION("education", R.drawable.icon_graduation_cap_36,
                    R.drawable.icon_graduation_cap_mono_36, R.drawable.icon_graduation_cap),
            FOOD("food", R.drawable.icon_wheat_36, R.drawable.icon_wheat_mono_36,
                    R.drawable.icon_wheat),
            OTHER("other", R.drawable.icon_box_36, R.drawable.icon_box_mono_36,
                    R.drawable.icon_box),
            JOBS("jobs", R.drawable.icon_suitcase_36, R.drawable.icon_suitcase_mono_36,
                    R.drawable.icon_suitcase),
            OVERSEAS_JOBS("overseas_jobs", R.drawable.icon_overseas_job_36,
                    R.drawable.icon_overseas_job_mono_36, R.drawable.icon_overseas_job),
            /**
             * The constant is spelled UN_KNOWN and its vertical is "un_known", so code matching on
             * the string must use that exact form.
             */
            UN_KNOWN("un_known", R.drawable.icon_new_36, R.drawable.icon_new_mono_36,
                    R.drawable.icon_new);

            /**
             * These fields are final and set once in the constructor, so each constant's values
             * never change at runtime.
             */
            private final String mVertical;
            private final int mColorIconResourceId;
            private final int mMonoIconResourceId;
            private final int mSearchIconResourceId;

            private Type(
                    String vertical, int colorIconResourceId, int monoIconResourceId,
                    int searchIconResourceId
            ) {
                mVertical = vertical;
                mColorIconResourceId = colorIconResourceId;
                mMonoIconResourceId = monoIconResourceId;
                mSearchIconResourceId = searchIconResourceId;
            }

            /**
             * Returns the lowercase string given to the constant; for example, OVERSEAS_JOBS gives
             * "overseas_jobs". No method here maps the string back, and valueOf expects the
             * constant name, not this string.
             */
            public String getVertical() {
                return mVertical;
            }

            /**
             * The int is an Android drawable resource id that must be resolved through the app's
             * resources; it is not the image itself.
             */
            public int getColorIconResourceId() {
                return mColorIconResourceId;
            }

            public int getMonoIconResourceId() {
                return mMonoIconResourceId;
            }

            /**
             * The search icons are the unsuffixed drawables, while the other two getters return
             * the _36 and _mono_36 variants.
             */
            public int getSearchIconResourceId() {
                return mSearchIconResourceId;
            }
        }
    }
}
