package com.evvitra.android.airshop.history;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragmentActivity;
import com.evvitra.android.airshop.review.ItineraryActivity;
import com.squareup.otto.Subscribe;

public class SavedItinerariesActivity extends BaseFragmentActivity {

  /**
   * An event indicating that an itinerary has been selected.
   */
  public static final class ItinerarySelectedEvent {
    private Uri uri;

    /**
     * Public constructor
     *
     * @param uri the Uri for the selected itinerary
     */
    public ItinerarySelectedEvent(Uri uri) {
      this.uri = uri;
    }
  }

  private static final String TAG = Logging.createTag("SavedItinerariesActivity");

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.saved_itineraries);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Respond to an itinerary selected event (e.g. from the list) by launching
   * the Itinerary Activity with the Uri's data.
   */
  @Subscribe
  public void onItinerarySelected(ItinerarySelectedEvent selection) {
    // Otto calls this when an ItinerarySelectedEvent is posted. It opens ItineraryActivity with
    // ACTION_VIEW on that Uri.
    Intent i = new Intent(this, ItineraryActivity.class);
    i.setAction(Intent.ACTION_VIEW);
    i.setData(selection.uri);
    startActivity(i);
  }
}
