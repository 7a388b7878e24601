package se.bratato.locations;

import android.util.Pair;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.bratato.api.ApiWrapper;
import se.bratato.api.HttpHeader;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.Location;
import se.bratato.api.models.response.GetLocations;
import se.bratato.cache.KeyedCache;
import se.bratato.account.SettingsManager;
import se.bratato.ui.LocaleHelper;

public enum LocationManager {

    INSTANCE;

    // All LocationNodes, mapped by their identifiers
    private final Map<Integer, LocationTree.LocationNode> locationsById;

    // The base location data as described by the API
    private KeyedCache<GetLocations> repository;

    // The base location groups
    private List<LocationTree.LocationGroup> groups;

    // The root base location node, with all other nodes under it
    private LocationTree.LocationNode rootLocation;

    // If set, the location tree is currently being retrieved (don't start retrieving again).
    private Observable<HttpResponse> pendingLocations;

    private final rx.subjects.PublishSubject<Pair<LocationTree.LocationNode, List<LocationTree.LocationGroup>>> locationSubject;

    LocationManager() {
        locationsById = new LinkedHashMap<>();
        locationSubject = rx.subjects.PublishSubject.create();

        init();
    }

    private void init() {
        repository = new KeyedCache<>(GetLocations.class, "locations", LocaleHelper.getLocaleNames().keySet());

        // Load cached data
        GetLocations locations = repository.select(LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale())).toBlocking().last();
        if (locations != null) {
            HttpRequest.HEADERS.put("Locations-Version", repository.getVersion());
            applyTree(LocationTree.build(locations));
        }
    }

    public void refresh() {
        repository.clearAll();
        init();
    }

    /**
     * @return true if the location tree has been loaded from either cache or a request.
     */
    public boolean isLoaded() {
        return rootLocation != null;
    }

    public Observable<Pair<LocationTree.LocationNode, List<LocationTree.LocationGroup>>> observeLocations() {
        return locationSubject.asObservable();
    }

    public void fetchIfStale(String etag) {
        if (!repository.hasVersion(etag)) {
            getOrFetchLocations().subscribe(new Action1<HttpResponse>() {
                @Override
                public void call(HttpResponse response) {
                    // The response is stored and applied by getOrFetchLocations()
                }
            }, new ErrorHandler());
        }
    }

    /**
     * Retrieve the locations. This only makes a request if there's no pending request, otherwise
     * the existing request is returned. The method is synchronized so that only one thread at a
     * time can run it.
     * @return The shared request for the locations of all locales.
     */
    public synchronized Observable<HttpResponse> getOrFetchLocations() {
        if (pendingLocations != null) {
            return pendingLocations;
        }

        pendingLocations = Observable.merge(Observable.from(LocaleHelper.getLocaleNames().keySet())
            .map(new Func1<String, Observable<HttpResponse>>() {
                @Override
                public Observable<HttpResponse> call(final String key) {
                    return ApiWrapper.getLocations(key).doOnNext(new Action1<HttpResponse>() {
                        @Override
                        public void call(HttpResponse response) {
                            final GetLocations model = response.getModel(GetLocations.class);
                            final String etag = response.getHeader(HttpHeader.VERSION);
                            HttpRequest.HEADERS.put("Locations-Version", etag);
                            repository.putValue(etag, model, key);

                            if (LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale()).equals(key)) {
                                applyTree(LocationTree.build(model));
                            }
                        }
                    });
                }
            }))
            .finallyDo(new Action0() {
                @Override
                public void call() {
                    pendingLocations = null;
                }
            })
            .cache();

        return pendingLocations;
    }

    private void applyTree(LocationTree locationTree) {
        groups = locationTree.getGroups();
        locationsById.clear();
        for (LocationTree.LocationNode node : locationTree.getLocations()) {
            locationsById.put(node.getId(), node);
        }

        List<LocationTree.LocationNode> rootChildren = new ArrayList<>();
        for (LocationTree.LocationGroup group : groups) {
            rootChildren.addAll(group.getLocations());
        }

        rootLocation = LocationTree.LocationNode.createRoot(0, rootChildren);
        locationsById.put(rootLocation.getId(), rootLocation);
        locationSubject.onNext(new Pair<>(rootLocation, groups));
    }

    public LocationTree.LocationNode getRoot() {
        return rootLocation;
    }

    public LocationTree.LocationNode getLocation(Integer locationId) {
        return locationsById.get(locationId);
    }

    public LocationTree.LocationNode getLocationOf(Location location) {
        return location == null ? null : locationsById.get(location.getId());
    }

    public LocationTree.LocationNode getTopLevelRoot() {
        return getLocation(0);
    }

    /**
     * Find the first selectable location starting at the supplied location id, searching up
     * the tree if necessary. This method is safe to call without checking for null.
     * @param locationId The id of a location (may be null).
     * @return find the first selectable location
     */
    public LocationTree.LocationNode findLocation(Integer locationId) {
        if (locationId == null) {
            return null;
        }

        return resolveSelectable(locationsById.get(locationId));
    }

    public LocationTree.LocationNode resolveSelectable(LocationTree.LocationNode initialCandidate) {
        if (initialCandidate == null) {
            return null;
        }

        if (initialCandidate.isSelectable()) {
            return initialCandidate;
        }

        return resolveSelectable(initialCandidate.getParent());
    }

    /**
     * Find all locations (groups) that contain the supplied coordinates. The coordinate system
     * is latitude longitude.
     * @param lat The Latitude coordinate.
     * @param lng The Longitude coordinate.
     * @return A list of groups of locations.
     */
    public List<LocationTree.LocationNode> getSelectableAt(float lat, float lng) {
        List<LocationTree.LocationNode> overlappingGroups = new ArrayList<>();

        for (LocationTree.LocationNode node : rootLocation.getChildren()) {
            if (node.hasGeography() && node.getGeography().contains(lat, lng)) {
                overlappingGroups.add(node);
            }
        }

        return overlappingGroups;
    }

    public List<LocationTree.LocationNode> getLeafLocationsAt(float lat, float lng) {
        List<LocationTree.LocationNode> overlappingGroups = new ArrayList<>();

        for (LocationTree.LocationNode node : locationsById.values()) {
            if (node.hasGeography() && node.isLeaf() && node.getGeography().contains(lat, lng)) {
                overlappingGroups.add(node);
            }
        }

        return overlappingGroups;
    }

    // Builds the tree from the cached locations stored under the given key and applies it on the main thread
    public void loadFromCache(String key) {
        repository.select(key).map(new Func1<GetLocations, LocationTree>() {
            @Override
            public LocationTree call(GetLocations locations) {
                return LocationTree.build(locations);
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Action1<LocationTree>() {
            @Override
            public void call(LocationTree locationTree) {
                applyTree(locationTree);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throw new IllegalStateException(throwable);
            }
        });
    }

    public String getLocationsVersion() {
        return repository.getVersion();
    }

    /**
     * @return the children of all top-level locations that have children
     */
    public List<LocationTree.LocationNode> getGroupedLocations() {
        final List<LocationTree.LocationNode> selectables = new ArrayList<>();

        for (LocationTree.LocationNode node : rootLocation.getChildren()) {
            if (!node.isLeaf()) {
                selectables.addAll(node.getChildren());
            }
        }

        return selectables;
    }

}
