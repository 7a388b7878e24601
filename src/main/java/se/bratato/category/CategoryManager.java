package se.bratato.category;

import android.util.Pair;

import com.efritin.R;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.bratato.api.ApiWrapper;
import se.bratato.api.HttpHeader;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.AdType;
import se.bratato.api.models.response.GetCategories;
import se.bratato.resources.StringResources;
import se.bratato.ui.LocaleHelper;

/**
 * Fetches the entire category tree from the backend, holds a keyed cache of all categories per
 * locale and publishes the back and all categories to any subscribers.
 *
 * Some helper methods are provided to enrich the fetched category tree, such as projecting ad
 * types onto categories and building artificial filter categories.
 */
public enum CategoryManager {
    INSTANCE;

    private final Map<Integer, Category> categoriesById = new LinkedHashMap<>();
    private final rx.subjects.PublishSubject<Pair<Category, Category>> categoriesSubject = rx.subjects.PublishSubject.create();

    private Category backCategory;
    private Category allCategories;

    private se.bratato.cache.KeyedCache<GetCategories> categoriesCache;
    private rx.Observable<HttpResponse> pendingRequest;

    CategoryManager() {
        reloadCategories();
    }

    private void reloadCategories() {
        categoriesCache = new se.bratato.cache.KeyedCache<>(GetCategories.class, "categories", LocaleHelper.getLocaleNames().keySet());

        final String localeTag = LocaleHelper.toLocaleTag(se.bratato.account.SettingsManager.INSTANCE.getLocale());
        GetCategories cachedCategories = (GetCategories) categoriesCache.select(localeTag).toBlocking().last();
        if (cachedCategories != null) {
            HttpRequest.HEADERS.put("Categories-Version", categoriesCache.getVersion());
            setCategories(Category.buildTree(cachedCategories));
        }
    }

    public void refresh() {
        categoriesCache.clearAll();
        reloadCategories();
    }

    public boolean hasCategories() {
        return backCategory != null;
    }

    public void ensureFresh(String currentVersion) {
        if (!categoriesCache.hasVersion(currentVersion)) {
            fetchCategories().subscribe(new Action1<HttpResponse>() {
                @Override
                public void call(HttpResponse response) {
                    // Nothing to do
                }
            }, new ErrorHandler());
        }
    }

    /**
     * Returns an observable to receive the categories back and all filter.
     * @return The categories back and all observable.
     */
    public rx.Observable<Pair<Category, Category>> getCategoriesObservable() {
        return categoriesSubject.asObservable();
    }

    /**
     * Fetches the category tree from the backend for every known locale. Concurrent calls share
     * the same request while it is in flight.
     *
     * @return Request shared for all concurrent calls while in flight.
     */
    public synchronized rx.Observable<HttpResponse> fetchCategories() {
        if (pendingRequest != null) {
            // Return the same request
            return pendingRequest;
        }

        pendingRequest = rx.Observable.merge(rx.Observable.from(LocaleHelper.getLocaleNames().keySet())
                .map(new Func1<String, rx.Observable<HttpResponse>>() {
                    @Override
                    public rx.Observable<HttpResponse> call(final String locale) {
                        return ApiWrapper.getCategories(locale).doOnNext(new Action1<HttpResponse>() {
                            @Override
                            public void call(final HttpResponse response) {
                                final GetCategories categories = response.getModel(GetCategories.class);
                                final String version = response.getHeader(HttpHeader.VERSION);

                                // Always update the version value on every single open request
                                HttpRequest.HEADERS.put("Categories-Version", version);

                                categoriesCache.putValue(version, categories, locale);

                                if (LocaleHelper.toLocaleTag(se.bratato.account.SettingsManager.INSTANCE.getLocale()).equals(locale)) {
                                    setCategories(Category.buildTree(categories));
                                }
                            }
                        });
                    }
                }))
                .finallyDo(new Action0() {
                    @Override
                    public void call() {
                        pendingRequest = null;
                    }
                })
                .cache();

        return pendingRequest;
    }

    /**
     * Receive list of categories configured from the backend and publish them to any interested
     * listeners.
     *
     * @param allCategories The complete category tree.
     */
    private void setCategories(List<Category> allCategories) {
        categoriesById.clear();
        final List<Category> items = new ArrayList<>();
        for (Category category : allCategories) {
            categoriesById.put(category.getId(), category);
            if (category.isRoot()) {
                items.add(category);
            }
        }

        backCategory = new Category(0, StringResources.getString(R.string.back_to_all_categories),
                items,
                R.drawable.icon_back_primarygrey_36,
                R.drawable.icon_back_primarygrey_36);

        this.allCategories = new Category(0,
                StringResources.getString(R.string.all_categories),
                buildFilterCategories());

        categoriesSubject.onNext(new Pair<>(backCategory, this.allCategories));
    }

    /**
     * Hard coded artificial categories, one for each {@link CategoryFilter}.
     *
     * A filter with child ids wraps those categories; with a single child id it takes over the id
     * of that category. A filter without child ids gathers the top level categories containing
     * its ad type.
     *
     * @return The list of hard coded filter categories built for all available filters.
     */
    private List<Category> buildFilterCategories() {
        final List<Category> filters = new ArrayList<>();
        for (CategoryFilter filter : CategoryFilter.values()) {
            if (filter.hasChildIds()) {
                final int[] ids = filter.getChildIds();
                final List<Category> categories = getCategoriesByIds(ids);
                if (filter.hasMultipleChildIds()) {
                    filters.add(new Category(filter.getCategoryId(),
                            StringResources.getString(filter.getTitleRes()),
                            filterChildren(categories, filter, null),
                            null,
                            false));
                } else if (!categories.isEmpty()) {
                    Integer childId = ids[0];
                    Category category = categories.get(0);
                    filter.setCategoryId(category.getId());

                    filters.add(new Category(category.getId(),
                            StringResources.getString(filter.getTitleRes()),
                            filterChildren(category.getSubCategories(), filter, childId),
                            category.getType(),
                            category.isDeactivated()));
                }
            } else {
                filters.add(new Category(filter.getCategoryId(),
                        StringResources.getString(filter.getTitleRes()),
                        filterChildren(backCategory.getSubCategories(), filter, null),
                        null,
                        false));
            }
        }
        return filters;
    }

    /**
     * Sift through all children and filter out only the ones containing the ad type from the
     * specified category filter.
     *
     * @param children The children to filter.
     * @param filter The category filter to sift with.
     * @param targetChildId A child id that is kept even if it belongs to a filter, or null.
     *
     * @return The filtered sub categories.
     */
    private List<Category> filterChildren(List<Category> children, CategoryFilter filter, Integer targetChildId) {
        List<Category> filteredChildren = new ArrayList<>();
        if (children == null) {
            return filteredChildren;
        }

        for (Category category : children) {
            if (category.containsAdType(filter.getAdType())) {
                if (filter.hasChildIds() || !CategoryFilter.containsChildId(category.getId())
                        || (targetChildId != null && targetChildId.equals(category.getId()))) {
                    filteredChildren.add(new Category(category.getId(),
                            category.getName(),
                            filterChildren(category.getSubCategories(), filter, targetChildId),
                            category.getType(),
                            category.isDeactivated()));
                }
            }
        }

        return filteredChildren;
    }

    /**
     * Find categories by category ids configured inside the specified filter. If a particular
     * child id is not found the id will be skipped and ignored.
     *
     * @param categoryIds The ids of categories to retrieve.
     *
     * @return List of found categories.
     */
    private List<Category> getCategoriesByIds(int[] categoryIds) {
        final List<Category> categories = new ArrayList<>();
        for (int id : categoryIds) {
            Category category = categoriesById.get(id);
            if (category != null) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Get the ad type of the filter category with the given id.
     *
     * @param categoryId Artificial filter category id.
     *
     * @return The ad type associated with the id or null if not found.
     */
    public AdType getAdTypeForCategory(int categoryId) {
        return CategoryFilter.findAdTypeById(categoryId);
    }

    public Category getBackCategory() {
        return backCategory;
    }

    public Category getAllCategories() {
        return allCategories;
    }

    public Category getCategory(Integer categoryId) {
        return categoryId == null ? null : categoriesById.get(categoryId);
    }

    public String getVerticalName(Integer categoryId) {
        Category category = getTopLevelCategory(categoryId);
        return category == null ? null : category.getType().getVertical();
    }

    public Category getTopLevelCategory(Integer categoryId) {
        if (categoryId == null) {
            return null;
        }

        Category ancestor = categoriesById.get(categoryId);
        return getTopLevelAncestor(ancestor);
    }

    public Category getTopLevelAncestor(Category ancestor) {
        if (ancestor == null) {
            return null;
        } else if (ancestor.hasType()) {
            return ancestor;
        }

        return getTopLevelAncestor(ancestor.getParent());
    }

    public void loadCategories(final String tag) {
        categoriesCache.select(tag)
                .map(new Func1<GetCategories, List<Category>>() {
                    @Override
                    public List<Category> call(GetCategories response) {
                        return Category.buildTree(response);
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Category>>() {
                    @Override
                    public void call(final List<Category> roots) {
                        setCategories(roots);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // nothing we can do here really..
                        throw new IllegalStateException(throwable);
                    }
                });
    }

    public String getCategoriesVersion() {
        return categoriesCache.getVersion();
    }

    public List<Category> getAllChildCategories() {
        List<Category> result = new ArrayList<>();
        for (Category topLevel : backCategory.getSubCategories()) {
            if (!topLevel.isLeaf()) {
                result.addAll(topLevel.getSubCategories());
            }
        }
        return result;
    }
}
