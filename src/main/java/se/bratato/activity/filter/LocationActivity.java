/*
 * Lets the user choose a location filter in three ways: drilling through a sliding stack built
 * from the location tree, typing into a search box over a flat grouped list, or detecting the
 * device position and matching it to leaf locations. Every path either sets selectedLocation or
 * relies on the stack's selection, then calls saveResult. saveResult compares the pick with the
 * incoming filter to set the activity result and also pushes the chosen id into the static
 * selectionSubject. Detection progress goes through setIdle, whose busy flag is applied to the
 * stack overlay when the options menu is prepared again.
 */
package se.bratato.activity.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;
import rx.Observable;
import rx.subjects.PublishSubject;
import se.bratato.activity.filter.autocomplete.SuggestionAdapter;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.dialog.LocationConsentDialog;
import se.bratato.json.Json;
import se.bratato.location.SetupActivity;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree;
import se.bratato.ads.query.AdFilter;
import se.bratato.resources.StringResources;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.LocationDetectionPanel;
import se.bratato.widget.slidingstack.SlidingStack;
import se.bratato.widget.slidingstack.TreeNodeBuilder;

public class LocationActivity extends SetupActivity {

    /**
     * Static, so it is shared across instances. saveResult pushes the chosen id or null into it,
     * and onBackPressed pushes null.
     */
    private static final PublishSubject<Object> selectionSubject = PublishSubject.create();

    private AdFilter filter;
    private SlidingStack locationStack;
    private LocationDetectionPanel detectionPanel;
    View searchPanelTitle;
    View searchPanel;
    View detectionTitleView;
    private RecyclerView locationRecyclerView;
    private SuggestionAdapter locationAdapter;
    /**
     * True while detection runs; read only in onPrepareOptionsMenu.
     */
    private boolean busy;
    private TextView instructionsText;
    private View stackOverlay;
    /**
     * Set directly by the search list and detection paths. When it is still null, saveResult falls
     * back to the stack's selected id.
     */
    private LocationTree.LocationNode selectedLocation;
    /**
     * Read once at construction. onLocationsChanged relies on recreate() to get a fresh list.
     */
    private final List<LocationTree.LocationNode> allLocations = LocationManager.INSTANCE.getGroupedLocations();
    /**
     * This same instance is passed to the adapter and is only cleared and refilled in place.
     */
    private final List<LocationTree.LocationNode> filteredLocations = new ArrayList<LocationTree.LocationNode>();

    public static Intent createIntent(Context context, AdFilter filter) {
        Intent intent = new Intent(context, LocationActivity.class);
        intent.putExtra("extras", Json.toJson(filter));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("Locations");
        setContentView(R.layout.activity_location);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close_white);
        this.filter = Json.fromJson(getIntent().getStringExtra("extras"), AdFilter.class);
        String filterName = filter.getName();
        // A null name falls back to the generic title string.
        setTitle(filterName == null ? getString(R.string.filter_by_location_swap) : filterName);
        detectionTitleView = findViewById(R.id.location_detection_title);
        searchPanelTitle = findViewById(R.id.search_location_panel_title);
        searchPanel = findViewById(R.id.search_location_panel);
        final EditText searchInput = (EditText) findViewById(R.id.search_l2_location);
        detectionPanel = (LocationDetectionPanel) findViewById(R.id.location_detection_panel);
        instructionsText = (TextView) findViewById(R.id.location_detection_instructions);
        locationStack = (SlidingStack) findViewById(R.id.location_sliding_stack);

        LocationTree.LocationNode groupRoot = LocationManager.INSTANCE.getRoot();
        // The root takes its id and title from the location tree root, with filter.isFeatured()
        // passed as the third argument.
        TreeNodeBuilder stackRoot = locationStack.addRootWithDrawables(
            groupRoot.getId(),
            groupRoot.getTitle(),
            filter.isFeatured(),
            R.drawable.icon_back_primarygrey_36,
            R.drawable.icon_back_primarygrey_36);
        // The filter's category id is passed as the location id to preselect, or null when it has
        // none. isUrgent decides whether deactivated locations are included.
        populateStack(locationStack, stackRoot, groupRoot.getChildren(), filter.hasCategoryId() ?
                filter.getCategoryId() : null, filter.isUrgent());
        stackOverlay = findViewById(R.id.location_sliding_stack_overlay);
        // Hidden at start; onPrepareOptionsMenu shows it while busy.
        stackOverlay.setVisibility(View.GONE);
        detectionPanel.setFindMyLocation(findMeClickListener);

        // With a preselected value, the stack opens on it, so detection, instructions and search
        // are hidden until the user returns to the root.
        if (filter.hasCategoryId()) {
            ViewUtils.setVisibility(View.GONE, detectionTitleView, detectionPanel, instructionsText, searchPanelTitle, searchPanel);
        }
        locationStack.setOnItemSelectedListener(new SlidingStack.OnItemSelectedListener() {
            @Override
            public void onLeafStateChanged(boolean isLeaf) {
                // A leaf ends the screen. Since nothing here sets selectedLocation, saveResult
                // falls back to the stack's selected id unless an earlier path already set it.
                if (isLeaf) {
                    // A parent id of 0 marks a top-level location, counted as LocationL1.
                    if (LocationManager.INSTANCE.getLocation(locationStack.getSelectedId()).getParent().getId()
                            == 0) {
                        GoogleAnalyticsTracker.sendTap("Locations", "LocationL1");

                        SnowplowTracker.trackTap("Locations", "LocationL1");
                    } else {
                        GoogleAnalyticsTracker.sendTap("Locations", "LocationSelect");

                        SnowplowTracker.trackTap("Locations", "LocationSelect");
                    }
                    saveResult();
                    finish();
                } else {
                    // Id 0 is the root, where detection and search are offered again; any deeper
                    // level hides them and the keyboard.
                    if (locationStack.getSelectedId() == 0) {
                        GoogleAnalyticsTracker.sendTap("Locations", "LocationBack");

                        SnowplowTracker.trackTap("Locations", "LocationBack");

                        ViewUtils.setVisibility(View.VISIBLE, detectionTitleView, detectionPanel, searchPanelTitle, searchPanel);
                        searchPanelTitle.requestFocus();
                    } else {
                        GoogleAnalyticsTracker.sendTap("Locations", "LocationChoice");

                        SnowplowTracker.trackTap("Locations", "LocationChoice");

                        UiUtils.hideKeyboardFromView(getHostActivity(), searchInput);
                        ViewUtils.setVisibility(View.GONE, detectionTitleView, detectionPanel, instructionsText, searchPanelTitle, searchPanel);
                    }
                }
            }
        });
        SuggestionAdapter.OnSuggestionClickListener onLocationClickListener =
            new SuggestionAdapter.OnSuggestionClickListener() {
                @Override
                public void onItemClick(int id) {
                    // Id 0 maps to no location. Any other id is looked up so that saveResult uses
                    // it instead of the stack selection.
                    selectedLocation = id == 0 ? null : LocationManager.INSTANCE.getLocation(id);
                    saveResult();
                    finish();
                }
            };
        locationRecyclerView = (RecyclerView) findViewById(R.id.location_filter_recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        locationRecyclerView.setLayoutManager(mLayoutManager);

        // Setup adapter
        locationAdapter = new SuggestionAdapter(getHostActivity(), filteredLocations,
            onLocationClickListener);
        locationRecyclerView.setAdapter(locationAdapter);
        // Start of autocomplete code.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared on every edit. Example: "col" shows the results list, hides detection
                // and the stack, and keeps each grouped location whose lowercased title contains
                // "col", such as "Colombo". An empty box leaves the list empty and brings back
                // detection and the stack.
                filteredLocations.clear();

                if (s.length() > 0) {
                    ViewUtils.setVisible(locationRecyclerView, true);
                    ViewUtils.setVisibility(View.GONE,
                        detectionTitleView, detectionPanel, locationStack);

                    for (LocationTree.LocationNode entry : allLocations) {
                        if (entry.getTitle().toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredLocations.add(entry);
                        }
                    }

                } else {
                    ViewUtils.setVisible(locationRecyclerView, false);
                    ViewUtils.setVisibility(View.VISIBLE,
                        detectionTitleView, detectionPanel, locationStack);
                }
                // The adapter gets the query with the rebuilt list and is told the whole data set
                // changed.
                locationAdapter.setQuery(s.toString());
                locationAdapter.notifyDataSetChanged();
            }

        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GoogleAnalyticsTracker.sendTap("Locations", "LocationSearch");

                    SnowplowTracker.trackTap("Locations", "LocationSearch");
                }
            }
        });
        // End of autocomplete code.
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("Locations");
        SnowplowTracker.trackPageView("Locations");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after setIdle calls invalidateOptionsMenu, so the overlay follows busy: visible
        // while detection runs, gone otherwise.
        stackOverlay.setVisibility(busy ? View.VISIBLE : View.GONE);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected LocationResultListener createLocationCallback() {
        // Callbacks for detection started by requestLocation. Every outcome that does not finish
        // the screen calls setIdle(true) to clear the overlay.
        return new LocationResultListener() {
            @Override
            public void onLocation(float latitude, float longitude) {
                final List<LocationTree.LocationNode> leafLocations =
                    LocationManager.INSTANCE.getLeafLocationsAt(latitude, longitude);
                // Example: three leaves at the point fill the detection panel with those three,
                // set the instructions to the phrase with number 3, and wait for a tap. Exactly
                // one leaf is chosen at once. None shows the not-found state with retry.
                if (leafLocations.size() > 1) {
                    // Multiple matches -- offer user to choose from suggested nodes
                    GoogleAnalyticsTracker.sendSuccess("Locations", "LocationFound");
                    detectionPanel.setLocations(leafLocations, new LocationDetectionPanel.OnLocationSelectedListener() {
                        @Override
                        public void onLocationSelected(LocationTree.LocationNode location) {
                            GoogleAnalyticsTracker.sendSuccess("Locations", "AutoSelection");
                            selectedLocation = location;
                            saveResult();
                            finish();
                        }
                    });
                    instructionsText.setText(StringResources.formatPhrase(
                            R.string.location_filter_locations_found_instruction,
                            new String[]{"number", String.valueOf(leafLocations.size())}));
                    instructionsText.setVisibility(View.VISIBLE);
                    setIdle(true);
                } else if (leafLocations.size() == 1) {
                    // Single match
                    GoogleAnalyticsTracker.sendSuccess("Locations", "LocationFound");
                    GoogleAnalyticsTracker.sendSuccess("Locations", "AutoSelection");
                    selectedLocation = leafLocations.get(0);
                    saveResult();
                    finish();
                } else {
                    // No matches
                    GoogleAnalyticsTracker.sendFailure("Locations", "ToFind");
                    detectionPanel.setLocationsNotFound(retryClickListener);
                    setIdle(true);
                }
            }

            @Override
            public void onNoLocation() {
                GoogleAnalyticsTracker.sendFailure("Locations", "Other");
                setIdle(true);
                detectionPanel.setLocationsNotFound(retryClickListener);
            }

            @Override
            public void onLocationUnavailable() {
                GoogleAnalyticsTracker.sendFailure("Locations", "GPSDisabled");
                setIdle(true);
                detectionPanel.setFindMyLocation(findMeClickListener);
                LocationConsentDialog dialog = new LocationConsentDialog();
                dialog.setListener(new LocationConsentDialog.LocationConsentListener() {
                    @Override
                    public void onOpenSettings() {
                        GoogleAnalyticsTracker.sendTap("Locations", "OpenSettings");
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }

                    @Override
                    public void onNotNow() {
                        GoogleAnalyticsTracker.sendTap("Locations", "NotNow");
                    }
                });
                dialog.show(getSupportFragmentManager(), "locationDetectionConsentDialog");
            }

            @Override
            public void onLocationRejected() {
                setIdle(true);
                detectionPanel.setFindMyLocation(findMeClickListener);
            }

            @Override
            public void onPermissionDenied() {
                // Resets to the find-me state so the user can try again.
                setIdle(true);
                detectionPanel.setFindMyLocation(findMeClickListener);
            }
        };
    }

    @Override
    protected String getTrackingLabel() {
        // The same "Locations" label this screen uses in all its tracking calls.
        return "Locations";
    }

    @Override
    protected void onLocationsChanged(LocationTree.LocationNode countryRoot, List<LocationTree.LocationGroup> groups) {
        super.onLocationsChanged(countryRoot, groups);
        recreate();
    }

    /**
     * Adds each location as a child of stackNode and recurses into its children, so the stack
     * mirrors the tree depth-first. A deactivated node is skipped together with its whole subtree
     * unless isUrgent. A null children list ends the recursion.
     */
    private void populateStack(SlidingStack stack, TreeNodeBuilder stackNode, List<LocationTree.LocationNode> locations, Integer selectedLocationId, boolean isUrgent) {
        if (locations == null) {
            return;
        }

        for (LocationTree.LocationNode location : locations) {
            if (location.isDeactivated() && !isUrgent) {
                continue;
            }

            TreeNodeBuilder node = stackNode.addChild(location.getId(), location.getTitle());

            // Compared with equals because the preselected id is a boxed Integer that may be null.
            if (selectedLocationId != null && selectedLocationId.equals(location.getId())) {
                stack.setSelected(node);
            }

            // For a top-level node (parent id 0), when filter.isActive() is false, a first child
            // with the node's own id is added, titled from the all_ads_in_l1 phrase, so the whole
            // region can be picked as a leaf.
            if (!filter.isActive() && location.getParent().getId() == 0) {
                node.addChild(location.getId(), StringResources.formatPhrase(R.string.all_ads_in_l1,
                    new String[]{"name", location.getTitle()}));
            }

            populateStack(stack, node, location.getChildren(), selectedLocationId, isUrgent);
        }
    }

    /**
     * Uses selectedLocation if set, otherwise the stack selection, where id 0 means none. The
     * result filter carries only that id. Example: with an incoming filter for id 7, picking 7
     * gives RESULT_CANCELED, while picking 9 gives RESULT_OK with the new filter as JSON under
     * "extras". selectionSubject receives the id or null either way.
     */
    private void saveResult() {
        if (selectedLocation == null) {
            selectedLocation = locationStack.getSelectedId() == 0 ? null : LocationManager.INSTANCE.getLocation(locationStack.getSelectedId());
        }
        AdFilter result = new AdFilter.Builder(selectedLocation == null ? null : selectedLocation.getId()).build();
        Integer locationId = selectedLocation != null ? selectedLocation.getId() : null;
        selectionSubject.onNext(locationId);
        if (!filter.equals(result)) {
            Intent intent = new Intent();
            intent.putExtra("extras", Json.toJson(result));
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Stores the inverse in busy and forces the options menu to be prepared again so the overlay
     * updates.
     */
    private void setIdle(boolean idle) {
        busy = !idle;
        invalidateOptionsMenu();
    }

    /**
     * Static, so it is available without an instance; it returns selectionSubject's asObservable().
     */
    public static Observable<Object> getSelectionObservable() {
        return selectionSubject.asObservable();
    }

    /**
     * Retry after a failed lookup: shows the finding state with a cancel action, sets busy and
     * starts detection again.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            detectionPanel.setLocationsFinding(cancelClickListener);
            setIdle(false);
            requestLocation();
        }
    };

    /**
     * Stops location updates, clears busy and restores the find-me state.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel detection
            stopLocationUpdates();
            setIdle(true);
            detectionPanel.setFindMyLocation(findMeClickListener);
            GoogleAnalyticsTracker.sendTap("Locations", "Cancel");
        }
    };

    /**
     * Starts detection the same way as retry, but is tracked as FindMe.
     */
    private final View.OnClickListener findMeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GoogleAnalyticsTracker.sendTap("Locations", "FindMe");

            SnowplowTracker.trackTap("Locations", "FindMe");

            detectionPanel.setLocationsFinding(cancelClickListener);
            setIdle(false);
            requestLocation();
        }
    };

    @Override
    public void onBackPressed() {
        // Sent on every back press, including one that only returns the stack to the root. At the
        // root the screen closes; deeper, it jumps to id 0 and shows detection and search again.
        selectionSubject.onNext(null);
        if (locationStack.getSelectedId() == 0) {
            super.onBackPressed();
        } else {
            ViewUtils.setVisibility(View.VISIBLE, detectionTitleView, detectionPanel, searchPanelTitle, searchPanel);
            searchPanelTitle.requestFocus();
            locationStack.selectById(0);
        }
    }
}
