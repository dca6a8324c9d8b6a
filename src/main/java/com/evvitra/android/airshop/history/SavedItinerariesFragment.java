/*
 * Shows the user's saved itineraries that are not marked deleted, newest first, by loading a
 * cursor from SearchContentProvider into a SavedItinerariesAdapter. The injected collaborators
 * must be set before onActivityCreated, which builds the adapter from them. A provider client is
 * acquired in onStart and released in onStop, and the delete action writes through it, so deletes
 * depend on that window. The refresh menu item starts FlightsRefreshService, and the shared
 * refreshStatus field, set both by the menu and by status events, decides whether the item shows a
 * spinner. A plain tap posts the row's URI as an ItinerarySelectedEvent, while a long press enters
 * a multi-select mode that can share one itinerary as text or soft-delete the selection.
 */
package com.evvitra.android.airshop.history;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseListFragment;
import com.evvitra.android.airshop.compat.SherlockListView;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.review.ItineraryTextFormat;
import com.evvitra.android.airshop.service.FlightsRefreshService;
import com.evvitra.android.airshop.service.FlightsRefreshStatus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Show the list of itineraries the user has saved.
 */
public class SavedItinerariesFragment
    extends BaseListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tag used for the error logs written by the action mode listener.
     */
    private static final String TAG = Logging.createTag("SavedItinerariesFragment");
    private static final boolean DEBUG = false;

    /**
     * Parses each saved row's INPUT_JSON back into Parameters when the share text is built, and is
     * also passed to the adapter.
     */
    private ObjectMapper jsonMapper;
    private AirlineIconCache airlineIcons;
    private Places places;
    private PassengerTypes passengerTypes;
    private SavedItinerariesAdapter listAdapter;
    /**
     * Open only between onStart and onStop, and used by the delete action to write the soft-delete
     * flag.
     */
    private ContentProviderClient searchContent;
    private SolutionSummarizer summarizer;
    private SherlockListView listView;
    private SherlockListView.MultiChoiceModeListenerCompat multiChoiceModeListener;
    /**
     * Stays null until the first refresh or status event, and null is treated the same as not
     * active.
     */
    private FlightsRefreshStatus refreshStatus;

    /**
     * Setter injection, and the adapter is constructed with these values in onActivityCreated, so
     * each setter must run before then.
     */
    @Inject
    public void setJsonMapper(ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    @Inject
    public void setSolutionSummarizer(SolutionSummarizer summarizer) {
        this.summarizer = summarizer;
    }

    @Inject
    public void setAirlineIconCache(AirlineIconCache airlineIcons) {
        this.airlineIcons = airlineIcons;
    }

    @Inject
    public void setPlaces(Places places) {
        this.places = places;
    }

    @Inject
    public void setPassengerTypes(PassengerTypes passengerTypes) {
        this.passengerTypes = passengerTypes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for the
        // refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.fragment_saved_itineraries, container, false);
        // Kept as the compat list type because its multi-choice listener API is needed below.
        listView = (SherlockListView) content.findViewById(android.R.id.list);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        multiChoiceModeListener = new SavedItinerariesMultiChoiceModeListener(getActivity(), R.menu.saved_itinerary_list_action_mode);
        listView.setMultiChoiceModeListener(multiChoiceModeListener);
        // In modal multiple mode, a long press or a checked row starts the action mode that the
        // listener above drives.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        // The adapter starts with no cursor, and onLoadFinished swaps the loaded rows in later.
        listAdapter = new SavedItinerariesAdapter(
            getActivity(),
            jsonMapper,
            null, /* cursor */
            airlineIcons,
            summarizer);
        // Lets a tap on a row's selector toggle selection instead of opening the itinerary.
        listAdapter.setOnItemCheckedStateChangeListener(itemSelectorClickListener);
        setListAdapter(listAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.saved_itinerary_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_item_refresh);

        // While a refresh runs, the item is disabled so a second refresh cannot be started, and it
        // is pinned to ALWAYS so the spinner stays visible.
        if ((refreshStatus != null) && refreshStatus.active) {
            View progress = LayoutInflater.from(getActivity())
                .inflate(R.layout.actionbar_progress, null);

            item.setEnabled(false);
            item.setActionView(progress);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            // Restores the normal button when no refresh is active or no status is known yet.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setEnabled(true);
            item.setActionView(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_refresh) {
            // Ignores taps while a refresh is already known to be running.
            if (refreshStatus == null || !refreshStatus.active) {
                Intent refreshIntent = new Intent(getActivity(), FlightsRefreshService.class);
                refreshIntent.setAction("com.google.android.apps.onthefly.ACTION_REFRESH");
                getActivity().startService(refreshIntent);

                // Marks the refresh active right away so the spinner shows before the service
                // reports, and invalidating the menu re-runs onPrepareOptionsMenu.
                refreshStatus = new FlightsRefreshStatus(true);
                getSherlockActivity().invalidateOptionsMenu();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Subscribe
    public void onRefreshStatusChange(final FlightsRefreshStatus refreshStatus) {
        // Replaces the status and rebuilds the menu only when the active flag flips, so repeated
        // events with the same state are ignored.
        if (this.refreshStatus == null || this.refreshStatus.active != refreshStatus.active) {
            this.refreshStatus = refreshStatus;
            getSherlockActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Acquired on every start and paired with the release in onStop.
        searchContent = getActivity()
            .getContentResolver()
            .acquireContentProviderClient(SearchContentProvider.getAuthority());

        // With loader id 0, initLoader reuses an existing loader after a restart instead of
        // creating a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection hides soft-deleted rows (DELETED=1), and ordering by CREATED DESC puts the
        // newest saves first, even though CREATED is not in the projection.
        return new CursorLoader(
            getActivity(),
            SearchContentProvider.getItineraryUri(),
            SearchDatabase.Tables.ITINERARY_DEFAULT_PROJECTION,
            SearchDatabase.Tables.Itinerary.DELETED + "=0",
            null /* selectionArgs */,
            SearchDatabase.Tables.Itinerary.CREATED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open, because the loader owns and closes its cursors.
        listAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Clears the checked state that the tap would set, so a plain tap navigates rather than
     * selecting. The id is the row's _id, so row 12 becomes itinerary/12 under the provider's
     * itinerary URI.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((Checkable) v).setChecked(false);
        listView.setItemChecked(position, false);
        Uri itineraryUri = SearchContentProvider.getItineraryUri();
        postOnUiThread(new SavedItinerariesActivity.ItinerarySelectedEvent(
            ContentUris.withAppendedId(itineraryUri, id)));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the acquire in onStart.
        searchContent.release();
    }

    /**
     * Flips the row's checked state, so an unchecked row becomes checked and the reverse.
     */
    OnItemSelectorClickListener itemSelectorClickListener =
        new OnItemSelectorClickListener() {
        @Override
        public void onItemSelectorClick(int position, long id) {
            boolean checked = !listView.isItemChecked(position);
            listView.setItemChecked(position, checked);
        }
    };

    /**
     * Adds share and delete handling on top of the base multi-choice listener.
     */
    private final class SavedItinerariesMultiChoiceModeListener extends ListMultiChoiceModeListener {
        private SavedItinerariesMultiChoiceModeListener(Context context, int menuResourceId) {
            super(context, menuResourceId, SavedItinerariesFragment.this);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            super.onItemCheckedStateChanged(mode, position, id, checked);
            if (getNumberOfSelections() != 1)
                return;
            MenuItem menuItem = mode.getMenu().findItem(R.id.menu_item_share);
            if (menuItem == null)
                return;
            // The checked map can also hold false entries for rows that were unchecked, so the
            // loop takes the first key whose value is true.
            SparseBooleanArray map = SavedItinerariesFragment.this.getListView().getCheckedItemPositions();
            // find the position that's checked
            int itemPosition = -1;
            for (int i = 0; i < map.size(); i++) {
                if (map.valueAt(i)) {
                    itemPosition = map.keyAt(i);
                    break;
                }
            }
            // The adapter returns its cursor moved to that position, so the column reads below
            // come from the selected row.
            Cursor itemCursor = (Cursor) SavedItinerariesFragment.this.getListAdapter().getItem(itemPosition);
            int protoColumn = itemCursor.getColumnIndex(SearchDatabase.Tables.Itinerary.RESULT_PROTO);
            int inputJsonColumn = itemCursor.getColumnIndex(SearchDatabase.Tables.Itinerary.INPUT_JSON);
            byte[] protoData = itemCursor.getBlob(protoColumn);
            String jsonData = itemCursor.getString(inputJsonColumn);
            Parameters parameters;
            Result result;

            // A JSON or protobuf parse failure (protobuf's parse exception is an IOException) logs
            // and returns without setting a share intent.
            try {
                parameters = jsonMapper.readValue(jsonData,
                    Parameters.class);
                result = new Result(
                    ResultPb.Result.newBuilder()
                        .mergeFrom(protoData));
            } catch (IOException ex) {
                Log.e(TAG, "Failed to load saved itinerary", ex);
                return;
            }

            ResultPb.Solution solution = result.getFirstSolution();
            ResultPb.SolutionDetails details = result.getSolutionDetails();
            ShareActionProvider provider = (ShareActionProvider) menuItem.getActionProvider();
            // With no action provider present, the formatted text would have nowhere to go, so it
            // is never built.
            if (provider == null)
                return;
            ItineraryTextFormat format = new ItineraryTextFormat(places, passengerTypes);
            // 4000 is only the starting capacity, and the builder grows past it as needed.
            StringBuilder text = new StringBuilder(4000);
            // The order of these calls sets the section order of the text: flights, passengers,
            // pricing summary, then pricing details.
            format.appendFlightDetails(text, parameters, result, solution);
            format.appendPassengers(text, parameters);
            format.appendPricingSummary(text, solution, details);
            format.appendPricingDetails(text, result, solution, details);

            // The subject is the short city list for the first solution, and the body is the
            // formatted text.
            Intent shareIntent = ShareCompat.IntentBuilder.from(SavedItinerariesFragment.this.getActivity())
                    .setType("text/plain")
                    .setText(text.toString())
                    .setSubject(summarizer.shortCityNameList(result, solution))
                    .getIntent();
            provider.setShareIntent(shareIntent);
        }
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            super.onPrepareActionMode(actionMode, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_item_share);
            if (menuItem != null) {
                menuItem.setVisible(getNumberOfSelections() == 1);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;

            int itemId = item.getItemId();
            // Collects the _id of each checked row and soft-deletes them all in one update that
            // sets DELETED=1, so the loader's DELETED=0 filter hides them once the provider
            // notifies the change. For example, ids 4 and 9 give the selection "_id IN (4,9)".
            if (itemId == R.id.menu_item_delete) {
                SparseBooleanArray map = SavedItinerariesFragment.this.getListView().getCheckedItemPositions();
                // Uses the adapter's column index, which matches the default projection that every
                // row cursor shares.
                int idColumn = listAdapter.getColumnIndex(SearchDatabase.Tables.Itinerary.ID);

                List<Long> ids = Lists.newArrayList();
                for (int i = 0; i < map.size(); i++) {
                    // Skips positions whose entry is false, meaning rows that were checked and
                    // then unchecked.
                    if (!map.valueAt(i))
                        continue;

                    int key = map.keyAt(i);
                    Cursor itemCursor = (Cursor) SavedItinerariesFragment.this.getListAdapter().getItem(key);
                    ids.add(itemCursor.getLong(idColumn));
                }

                try {
                    ContentValues values = new ContentValues();
                    values.put(SearchDatabase.Tables.Itinerary.DELETED, 1);

                    Uri itineraryUri = SearchContentProvider.getItineraryUri();
                    searchContent.update(
                        itineraryUri,
                        values,
                        SearchDatabase.Tables.Itinerary.ID +
                            " IN (" +
                            Joiner.on(",").join(ids) +
                            ")",
                        null /* selectionArgs */);

                    // The count shown is the number of ids requested, not the value returned by
                    // update.
                    Toast.makeText(SavedItinerariesFragment.this.getActivity(),
                        ids.size() + " items deleted",
                        Toast.LENGTH_SHORT).show();
                } catch (RemoteException ex) {
                    // Logs the exception's cause, and the toast tells the user the delete failed.
                    Log.e(TAG, "Error while deleting itineraries", ex.getCause());
                    Toast.makeText(SavedItinerariesFragment.this.getActivity(),
                        "A problem occured while deleting the items.",
                        Toast.LENGTH_SHORT).show();
                }

                // Finish the action mode to clear the selection.
                mode.finish();
            } else {
                // Any other action item is left to the base listener.
                handled = super.onActionItemClicked(mode, item);
            }

            return handled;
        }
    }
}
