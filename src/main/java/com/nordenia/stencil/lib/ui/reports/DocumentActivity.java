/*
 * Displays one report's rows for a chosen month and lets the user sort, group and search them.
 * onCreate builds a month picker and a DocumentAdapter, and wires the header's sort and group
 * events and the search view's text changes into that adapter. When a month is picked,
 * notifySelection looks in the content provider for a stored copy of the report for the current
 * member. If one exists, the user chooses between viewing it and refreshing; otherwise a refresh
 * starts when a network is available. Refreshes go through loader id 0 and documentLoader, which
 * shows a progress dialog, hands the rows to the adapter and updates the action bar's sync time.
 */
package com.nordenia.stencil.lib.ui.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.database.TableInfo;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.reports.entity.ReportMenuItem;
import com.nordenia.stencil.lib.core.reports.entity.Response;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.IMenuActivity;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.reports.widget.HeaderLayout;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the rows of a report for a selected period.
 */
public class DocumentActivity extends BaseFragmentActivity implements IMenuActivity, PopupEditAdapter.OnItemSelectedListener, SearchView.OnQueryTextListener {
	/**
	 * The same month format labels the picker entries and is matched against the reportPeriod
	 * column in reloadCursor, so both stay in the four-digit-year, dash, two-digit-month form.
	 */
	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
	private int layoutId;
	private ListView mListView;
	private ReportMenuItem mReportMenuItem;
	private PopupEditAdapter reportsPopupEditAdapter;
	private ArrayAdapter<String> mDateAdapter;
	private DialogFragment progress;
	/**
	 * Selected period label. It starts as the "Current" entry and notifySelection replaces it with
	 * the picked item. It is used both as the query's reportPeriod argument and as the period
	 * handed to ReportLoader.
	 */
	private String currentDate = "Current"; 
	private DocumentAdapter mDocumentAdapter;
	private SearchView searchView;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private MessagingModuleManager messagingModuleManager; 
	/**
	 * Shown in the action bar as the last sync time. It takes the stored row's timestamp when a
	 * cached report is viewed, and is set to now when a load finishes.
	 */
	private long lastReportDate = System.currentTimeMillis();
	private Gson gson = new Gson();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets are locked to landscape and phones to portrait.
		if(isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


		Intent extras = getIntent(); 
		// The same layout id is given to DocumentAdapter, which inflates it again for each new row
		// view to read column definitions. Any layout passed in must therefore contain a
		// HeaderLayout with id header.
		layoutId = extras.getIntExtra("MenuItem_LAYOUT_ID", R.layout.reports__activity_document);
		// The report identifier and reportName are read from this item for queries and the title,
		// so callers are expected to supply it.
		mReportMenuItem = extras.getParcelableExtra("MenuItem_REPORT_MENU_ITEM");


		setContentView(layoutId);
		mListView=(ListView)findViewById(R.id.listView1);
		reportsPopupEditAdapter = (PopupEditAdapter)findViewById(R.id.stencil__reports_dates);
		
		List<String> dates = new ArrayList<String>(); 
		//"Current" followed by the 12 months before the current one
		dates.add(currentDate);
		Calendar cal = Calendar.getInstance();

		// Stepping back one month before the loop makes the list start at the previous month,
		// since "Current" already stands for this one. The picker ends up with 13 entries.
		cal.add(Calendar.MONTH, -1);
		for(int i=0;i<12;i++) {
			dates.add(sdf.format(cal.getTime()));
			cal.add(Calendar.MONTH, -1);
		}
		mDateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dates);

		reportsPopupEditAdapter.setAdapter(mDateAdapter);
		reportsPopupEditAdapter.setOnItemSelectedListener(DocumentActivity.this);
		// A null list becomes an empty adapter list; rows arrive later through replaceAll.
		mDocumentAdapter = new DocumentAdapter(getBaseContext(), layoutId, null);
		mListView.setAdapter(mDocumentAdapter);
		HeaderLayout headerLinearLayout = (HeaderLayout)findViewById(R.id.header);


		// Header taps reach the adapter's onSort and onGroup directly.
		headerLinearLayout.setOnSortListener(mDocumentAdapter);

        searchView = (SearchView)findViewById(R.id.stencil__reports_search);
        // The search view's inner text field is looked up by its platform resource name so its
        // typed text can be drawn white.
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(searchTextId);
        textView.setTextColor(Color.WHITE);
        // Each text change filters the list through onQueryTextChange.
        searchView.setOnQueryTextListener(DocumentActivity.this);
		 
	}

	/**
	 * Rebuilds the action bar with the report name as title. On tablets it adds the last sync time
	 * as a subtitle, using a 12-hour clock with no AM/PM marker. It also adds a sync button that
	 * reruns the loader and a back button that finishes the activity.
	 */
	protected void updateActionBar() {
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd hh:mm:ss ", Locale.getDefault());
		 // e.g. 11/01 12:00:23
		ActionBarCustomizationUtil.makeActionBar(
				mReportMenuItem.reportName, 
				isTablet ? String.format(getResources().getString(R.string.stencil__reports_last_sync_action_bar), sdf2.format(lastReportDate)) : "", 
						R.drawable.stencil__reports_sync, 
						new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// restartLoader drops any existing loader with id 0 and calls
						// onCreateLoader again, so the currentDate at the time of the tap is used.
						// This path has no connectivity check.
						getSupportLoaderManager().restartLoader(0, null, documentLoader);													
					}
				}, "", R.drawable.back_big, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DocumentActivity.this.finish();
					}
				}, this);		

	}

	
	/**
	 * Called when a month is picked in the popup. It chooses between offering the cached copy and
	 * loading a fresh one.
	 */
	@Override
	public void notifySelection(int position) {
		currentDate = mDateAdapter.getItem(position);
		// Rows come back ordered by reportDate descending, so the first row is the newest stored
		// copy.
		Cursor cursor = reloadCursor();
		if(cursor.moveToFirst()) {
			// Column positions follow ReportsQuery.PROJECTION: index 3 holds the Response JSON and
			// index 1 the stored timestamp.
			String json = cursor.getString(3);
			final Response response = gson.fromJson(json, Response.class);
			lastReportDate = cursor.getLong(1);
			// The cursor can be closed before the dialog opens because the response and timestamp
			// are already copied out.
			cursor.close();
            String message = String.format(getResources().getString(R.string.stencil__reports_last_sync), lastReportDate );
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message)
			.setNegativeButton(R.string.stencil__reports_view_last, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Shows the stored rows without any network access.
					mDocumentAdapter.replaceAll(response.data);
					updateActionBar();
				}

			})
			.setPositiveButton(R.string.stencil__reports_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Refreshes only when a network is up; otherwise a toast appears and the table
					// keeps its current rows.
					if(hasConnection()) {
						getSupportLoaderManager().restartLoader(0, null, documentLoader);
					} else {
						Toast toast = Toast.makeText(getBaseContext(),  R.string.stencil_error_offline_mode, Toast.LENGTH_LONG);
						toast.show();		
					}
				}

			}).show();
		} else {
			// No stored copy exists for this report, period and member, so a load is the only way
			// to get rows.
			cursor.close();
			//No reports exist for this period. Do we have connection?
			if(hasConnection()) {
				getSupportLoaderManager().restartLoader(0, null, documentLoader);
			} else{ 
				Toast toast = Toast.makeText(getBaseContext(),  R.string.stencil_error_offline_mode, Toast.LENGTH_LONG);
				toast.show();
			}
				
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Filtering already ran on each text change, so submitting only hides the keyboard.
		// Returning true marks the event as handled.
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		return true;

	}
	@Override
	public boolean onQueryTextChange(String newText) {
		// Filter runs asynchronously, and its publishResults swaps the adapter's displayed rows.
		mDocumentAdapter.getFilter().filter(newText);
		return true;
	}

	/**
	 * Fetches stored reports matching the report identifier, the selected period label and the
	 * current member id, newest first. When no member id is found, the empty string is matched
	 * literally.
	 */
	private Cursor reloadCursor(){
		StencilContentUri stencilContentUri = new StencilContentUri(this);
		return getContentResolver().query(
				stencilContentUri.getReportsUri(),TableInfo.ReportsTableInfo.ReportsQuery.PROJECTION,
				"reportType = ? AND reportPeriod = ? AND reportMemberId = ?",
				new String[] {String.valueOf(mReportMenuItem.identifier), currentDate, getCurrentMemberId()},
				"reportDate DESC ");
	}

	/**
	 * Turns a year-month period into epoch millis for the first day of that month at local
	 * midnight. An unparseable period such as "Current" is handled by formatting now as year-month
	 * and parsing that back, which gives the start of the current month.
	 */
	static long getDateFromPeriod(String period) {
		Date date = new Date();
		try{
			date = sdf.parse(period);
		} catch(ParseException pe) {
			String temp = sdf.format(date);
			try{
				date = sdf.parse(temp);
			}catch(ParseException pe2) {
				//ignore
			}
		}
		return date.getTime();
	}

	/**
	 * Callbacks for loader id 0, the only loader this activity uses.
	 */
	private LoaderManager.LoaderCallbacks<Response> documentLoader = new LoaderManager.LoaderCallbacks<Response>() {

		@Override
		public Loader<Response> onCreateLoader(int id, Bundle args) {
			// The progress dialog opens whenever a loader is created and is dismissed in
			// onLoadFinished.
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
			return new ReportLoader(getBaseContext(), mReportMenuItem, currentDate, mobileLibraryManager, messagingModuleManager);
		}

		@Override
		public void onLoadFinished(Loader<Response> loader, Response response) {
			// replaceAll accepts null data and then leaves the list empty.
			mDocumentAdapter.replaceAll(response.data);
			progress.dismissAllowingStateLoss();
			// The sync time is the local clock at completion, not a value from the response.
			lastReportDate = System.currentTimeMillis();
			updateActionBar();
		}


		@Override
		public void onLoaderReset(Loader<Response> loader) {
		}
	};

	/**
	 * Returns the corporate id of the first subscribed account whose code equals the ACCOUNT_CODE
	 * string resource. It returns an empty string when no account matches or when the profile
	 * service throws LeapException.
	 */
	private String getCurrentMemberId(){
		String memberId="";
		try {
			ProfileVO profile = mobileLibraryManager
					.getProfileService().getCurrentProfile();
			
			List<SubscribedAccount>  suscribedAccountVOList  = profile.getSubscribedAccounts();
			for (int index = 0; index < suscribedAccountVOList.size(); index++) {
				SubscribedAccountVO suscribedAccountVO  = suscribedAccountVOList.get(index);				 
				if(suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE))) {
					memberId = suscribedAccountVO.getCorporateId();
					break;
				}
			}
		} catch (LeapException e) {

		}
		return memberId;

	}

	/**
	 * True only when an active network exists and reports both connected and available; any active
	 * network type counts.
	 */
	private boolean hasConnection() {
		ConnectivityManager conMgr =  (ConnectivityManager)getSystemService("connectivity");
		final android.net.NetworkInfo wifi =  conMgr.getActiveNetworkInfo();

		if (wifi!=null&&wifi.isConnected()&&wifi.isAvailable()){
			return true;
		}else{
			return false;
		}  

	} 

}
