/*
 * Shows a list where the user picks a currency, or the sales-city default, and returns the choice
 * to the caller as a result extra. One merged adapter joins five parts in order: a default row, a
 * header, the common currencies, a second header and every currency, with each currency section
 * sorted by name. The starting code comes from the launching intent and setSelection turns it into
 * a merged-list position. List clicks and Clear then change the stored code, and Done sends it
 * back, with null meaning the default row.
 */
package com.evvitra.android.airshop.input;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.apps.onthefly.common.CurrencyCode;
import com.google.android.apps.onthefly.common.CurrencyData;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseListActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CurrencySelection extends BaseListActivity {

  private ListView list;
  private MergeAdapter adapter;
  private CheckedTextView defaultItem;
  private CurrencyAdapter adapterAll, adapterCommon;
  private CurrencyCode currencyCode;
  /**
   * Every currency known to CurrencyData; common below is a filtered view of the same map, so a
   * code can appear in both sections.
   */
  private Map<CurrencyCode, CurrencyData> all = CurrencyData.MAP;
  /**
   * Merged-list positions: 0 is the default row, 1 the common header, and common currencies start
   * at 2.
   */
  protected static final int DEFAULT_CURRENCY = 0;
  private static final int COMMON_SECTION_INDEX = 2;
  public static final String EXTRA_CURRENCY_CODE = "currencyCode";
  /**
   * Only codes in this set that are also keys of CurrencyData.MAP appear, so the size can be below
   * five.
   */
  private static final Map<CurrencyCode, CurrencyData> common = Maps.filterKeys(
      CurrencyData.MAP,
      Predicates.in(ImmutableSet.of(CurrencyCode.AUD, CurrencyCode.GBP, 
          CurrencyCode.CAD, CurrencyCode.EUR, CurrencyCode.USD)));

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.currency_picker);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // get currencyCode from the intent
    Intent intent = getIntent();
    if (intent.hasExtra(CurrencySelection.EXTRA_CURRENCY_CODE)) {
      // When the extra is absent the field keeps its previous value, which is null on first start.
      currencyCode = (CurrencyCode) intent.getSerializableExtra(
          CurrencySelection.EXTRA_CURRENCY_CODE);
    }
    // setupLayout must run first because setSelection looks codes up in the adapters it builds.
    setupLayout();
  	setSelection(currencyCode); // set initial selection
  }

  /**
   * Maps a code to its merged-list position, checking the common section before the full one; null
   * or an unknown code selects the default row. For example, with five common currencies the all
   * header sits at 7, so the first entry of the full list lands at 0 + 5 + 2 + 1 = 8.
   */
  private void setSelection(CurrencyCode code) {
  	// calculate the selection position
    int position = DEFAULT_CURRENCY;
    if (code != null) {
	  	int index = adapterCommon.indexOf(code);
	  	if (index != -1) { 
	  		position = index + COMMON_SECTION_INDEX;
	  	} else {
	      index = adapterAll.indexOf(code);
	      if (index != -1) { 
	        position = index + common.size() + COMMON_SECTION_INDEX + 1;
	      }
	  	}
    }
    // set the calculated position as selected item
    list.setItemChecked(position, true);
    list.setSelection(position);
    // Stored even when null so that Done returns the default choice after Clear.
    currencyCode = code;
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // The default row is an inflated view rather than an adapter item, so it is recognized by
    // identity and mapped to null.
    if (v.equals(defaultItem)) {		
      currencyCode = null;
    } else {
      // Any other clicked row is expected to be a currency row whose merged item is its
      // CurrencyCode.
      currencyCode = (CurrencyCode) l.getItemAtPosition(position);
    }
  }

  private void setupLayout() {
    list = getListView();
    LayoutInflater inflater = LayoutInflater.from(this);
    // sales city currency
    defaultItem = (CheckedTextView) inflater.inflate(
        R.layout.currency_picker_list_item, null);
    defaultItem.setText("Currency of the sales city"); 
    defaultItem.setBackgroundResource(R.drawable.list_single);
    // common currencies header
    TextView commonHeader = (TextView) inflater.inflate(
        R.layout.currency_picker_item_header, null);
    commonHeader.setText("Common Currencies");
    // all currencies header
    TextView allHeader = (TextView) inflater.inflate(
        R.layout.currency_picker_item_header, null);
    allHeader.setText("All Currencies");
    // adapters
    adapterCommon = new CurrencyAdapter(this,
        R.layout.currency_picker_list_item, common);
    adapterAll = new CurrencyAdapter(this,
        R.layout.currency_picker_list_item, all);
    adapter = new MergeAdapter();
    // The order of these adds fixes the positions setSelection computes; only the default row is
    // added with the enabled flag, the headers use the one-argument form.
    adapter.addView(defaultItem, true);
    adapter.addView(commonHeader);
    adapter.addAdapter(adapterCommon);
    adapter.addView(allHeader);
    adapter.addAdapter(adapterAll);
    setListAdapter(adapter);
    Button mDone = ((Button) findViewById(R.id.done));
    Button mClear = ((Button) findViewById(R.id.clear));
    mDone.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {						
        Intent result = new Intent();
        // A null code is passed as is, so the caller gets null for the default row.
        result.putExtra(
            CurrencySelection.EXTRA_CURRENCY_CODE, currencyCode);        
        setResult(RESULT_OK, result);
        finish();
      }
    });
    mClear.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {						
        setSelection(null);
      }
    });  
  }
  
  /**
   * Wraps one currency map for the merged list, keeping its codes in a list sorted by display name
   * so positions stay stable for indexOf and getItem.
   */
  private class CurrencyAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int resource;
    private final Map<CurrencyCode, CurrencyData> currencies;
    private List<CurrencyCode> codes;
    
    public CurrencyAdapter(Context context, int textViewResourceId,
        Map<CurrencyCode, CurrencyData> currencies) {
      super();
      resource = textViewResourceId;
      inflater = LayoutInflater.from(context);
      this.currencies = currencies;
      codes = Lists.newArrayList(currencies.keySet());
      // sort the list by currency name
      Collections.sort(this.codes, new Comparator<CurrencyCode>() {
        public int compare(CurrencyCode c1, CurrencyCode c2) {
          return CurrencyAdapter.this.currencies.get(c1).getName().compareTo(
              CurrencyAdapter.this.currencies.get(c2).getName());
        }
      });
    }
    
    public int indexOf(CurrencyCode code) {
    	return codes.indexOf(code);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view;
      if (convertView == null) {
        view = (TextView) inflater.inflate(resource, parent, false);
      } else {
        view = (TextView) convertView;
      }
      CurrencyData currency = currencies.get(codes.get(position));
      view.setText(currency.getName() + " (" + currency.getSymbol() + ")");
      // Backgrounds give each section rounded ends: first row top, last row bottom, the rest
      // middle; a section of one row gets the top shape.
      if (position == 0) {
        view.setBackgroundResource(R.drawable.list_top);
      } else if (position == getCount() - 1) {
        view.setBackgroundResource(R.drawable.list_bottom);
      } else {
        view.setBackgroundResource(R.drawable.list_middle);
      }
      return view;
    }

		@Override
		public int getCount() {
			return currencies.size();
		}

		@Override
		public Object getItem(int position) {
			return codes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
  }
}
