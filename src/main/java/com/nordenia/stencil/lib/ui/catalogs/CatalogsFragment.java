/*
 * Shows the user's catalogs in a grid, with a status bar that tracks background sync and download
 * progress and a button that pauses or resumes downloads. The list comes from a loader built on
 * the catalogs service. onViewCreated builds the adapter and grid, registers the fragment as an
 * observer on several services and starts a repeating status check; onDestroyView undoes both.
 * Each observer update stamps lastTimeMillis and sets checked, and the status checker hides the
 * status views once no update has come for over five seconds. The pause state lives in shared
 * preferences, so the click handler, the checker and onViewCreated all read one flag.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMService;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.catalogs.CatalogsNotification;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.resources.ResourcesNotification;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.MimeUtils;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * The list comes through LoaderCallbacks from CatalogsLoader. Observer notifications from the
 * services drive the sync status views.
 */
public class CatalogsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Catalog>>, Observer {
	private static final String IS_TABLET_ARG = "isTablet";

	/**
	 * Request code that onActivityResult matches to log the closing of content.
	 */
	private static final int REQUEST_CODE = 1;

	/**
	 * Argument keys read in onActivityResult to fill the close-content log entry.
	 */
	private static final String OPT_CONTENT = "content";
	private static final String OPT_NAME = "name";

	private CustomCatalogAdapter adapter;


	private TwoWayGridView gridView;

	/**
	 * Stores the tablet flag in the arguments bundle, which the framework keeps across recreation.
	 * onViewCreated reads it to lock the screen to landscape for true and portrait for false.
	 */
	static public CatalogsFragment createNewInstance(boolean isTablet) {
		CatalogsFragment f = new CatalogsFragment();
		Bundle args = new Bundle();
		args.putBoolean(IS_TABLET_ARG, isTablet);
		f.setArguments(args);
		return f;
	}

	private String       title;
	/**
	 * Copy of the TO_PAUSE preference, refreshed in onViewCreated and on each tap of the
	 * pause/resume button.
	 */
	private boolean      isPaused;
	private ImageView progressBarImage;

	@Inject private CatalogsService catalogsService;
	@Inject private CommonsService commonsService;
	@Inject private ResourcesService resourcesService;
	@Inject private MessagesService messageService;
	@Inject private TTAHelper ttaService;
	@Inject private Application application;
	@Inject LiteContentMModuleManager liteContentManagmentManager ;
	private final String ttaTitle = "Catalogs";
	private final ThreadPool mThreadPool = new ThreadPool();
	private ProgressBar progressBar;
	private LiteContentMService service;

	private TextView textWaitDownload;
	private TextView textSync;
	/**
	 * Reads the flag from preferences, not from the field, so the latest stored state decides. If
	 * paused, it shows the pause icon and the status views, clears the flag and resumes. Otherwise
	 * it shows the play icon, hides the status views, sets the flag and pauses. The icon thus
	 * shows what the next tap will do, and commit writes the flag at once so the status checker
	 * sees it on its next run.
	 */
	private View.OnClickListener onClickItemActionBar = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			isPaused = application.getSharedPreferences("pasuseDownload", Context.MODE_PRIVATE).getBoolean("TO_PAUSE", false);
			if (isPaused) {
				progressBarImage.setImageResource(R.drawable.pause);
				progressBar.setVisibility(View.VISIBLE);
				textSync.setVisibility(View.VISIBLE);
				application.getSharedPreferences("pasuseDownload", Context.MODE_PRIVATE).edit().putBoolean("TO_PAUSE", false).commit();
				service.resumeDownloads();		
			} else {
				progressBarImage.setImageResource(R.drawable.play);
				progressBar.setVisibility(View.INVISIBLE);
				textSync.setVisibility(View.INVISIBLE);
				application.getSharedPreferences("pasuseDownload", Context.MODE_PRIVATE).edit().putBoolean("TO_PAUSE", true).commit();
				service.pauseDownloads();
			}

		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_catalog_catalogs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// set portrait or landscape
		getActivity().setRequestedOrientation(getArguments().getBoolean(IS_TABLET_ARG)?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onViewCreated(view, savedInstanceState);
		title = getString(R.string.stencil__catalog_title);
		// A pause stored in an earlier session is honoured here, so the progress bar starts
		// hidden.
		isPaused= application.getSharedPreferences("pasuseDownload", Context.MODE_PRIVATE).getBoolean("TO_PAUSE", false);

		ActionBarCustomizationUtil.makeActionBar (title, "", 0, null, getActivity());
		Context ctx = getActivity();
		adapter = new CustomCatalogAdapter(ctx);

		gridView = (TwoWayGridView)view.findViewById(R.id.gridview);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;

		// Converts 400 dp to pixels: at densityDpi 320, 320 * 400 / 160 = 800 px. Multiplying
		// before dividing keeps integer precision.
		int px = (densityDpi * 400 / DisplayMetrics.DENSITY_DEFAULT);
		gridView.setRowHeight(px);

		gridView.setAdapter(adapter);


		textWaitDownload = (TextView)view.findViewById(R.id.stencil__catalogs_text);
		textSync = (TextView)view.findViewById(R.id.stencil__catalogs_sync_text);
		progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalogs_progress);
		progressBarImage= (ImageView) view.findViewById(R.id.stencil__catalogs_progress_pause_resume);
		progressBarImage.setOnClickListener(onClickItemActionBar);
		textSync.setText("");
		if(isPaused)
			progressBar.setVisibility(View.INVISIBLE);
		// The pause/resume listener calls this service. It is assigned in the same UI-thread pass,
		// before any click can be delivered.
		service=    liteContentManagmentManager.getLiteContentMService();
		
		// Six registrations, each matched by an unregister call in onDestroyView.
		catalogsService.registerObserver(this);
		catalogsService.registerFeedsObserver(this);
		commonsService.registerFeedsObserver(this);
		resourcesService.registerFeedsObserver(this);
		resourcesService.registerDownloadsObserver(this);
		messageService.registerFeedsObserver(this);

		textSync.setVisibility(View.INVISIBLE);
		// The first status check runs mInterval milliseconds after the view is created.
		mHandler.postDelayed(mStatusChecker, mInterval);

	}

	private int mInterval = 5000; // 5 seconds
	private Handler mHandler = new Handler();
	/**
	 * Written by update and read and reset by mStatusChecker. Both run on the main thread.
	 */
	private long lastTimeMillis = 0;
	private boolean checked = false;
	private Runnable mStatusChecker = new Runnable() {
		@Override 
		public void run() {
			// If an update came at t=10000 and the check runs at t=12000, 2000 is not over 5000
			// and checked is true, so the views stay. At t=17000, 7000 > 5000, so they hide. Since
			// checks run every five seconds, the views can stay up to about ten seconds after the
			// last update.
			if( (System.currentTimeMillis()-lastTimeMillis)>5000 || !checked){
				textSync.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				// While downloads are paused the button stays, as it is the way to resume them.
				if (!application.getSharedPreferences("pasuseDownload", Context.MODE_PRIVATE).getBoolean("TO_PAUSE", false))
					progressBarImage.setVisibility(View.INVISIBLE);
				// Resetting both means the next window needs a fresh update to keep the status
				// visible.
				lastTimeMillis = 0;
				checked = false;
			}
			// The runnable re-posts itself, so the check repeats every mInterval milliseconds until
			// onDestroyView removes it.
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};

	@Override
	public void onResume(){
		super.onResume();
		// With lastTimeMillis at 0 the elapsed time is huge, so the next check hides the status
		// views unless a new update sets checked again first.
		lastTimeMillis = 0;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes what onViewCreated started, so a new view does not add a second set.
		catalogsService.unregisterObserver(this);
		catalogsService.unregisterFeedsObserver(this);
		commonsService.unregisterFeedsObserver(this);
		resourcesService.unregisterFeedsObserver(this);
		resourcesService.unregisterDownloadsObserver(this);
		messageService.unregisterFeedsObserver(this);
		mHandler.removeCallbacks(mStatusChecker);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0. initLoader reuses an existing loader after a configuration change and
		// delivers its last result again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<Catalog>> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<List<Catalog>> cl = new CatalogsLoader(getActivity(), catalogsService); 
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<List<Catalog>> loader, List<Catalog> data) {
		// swap copies the data into the adapter's own list. A null or empty result leaves the grid
		// empty and shows the waiting text.
		adapter.swap(data);
		if (adapter.getCount() > 0) {
			textWaitDownload.setVisibility(View.GONE);
		} else {
			textWaitDownload.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nothing needs clearing, because the adapter holds its own copy of the list.
	 */
	@Override
	public void onLoaderReset(Loader<List<Catalog>> loader) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:
			// Track the close content
			ttaService.sendLog(
					"CloseContent",
					"Catalogs",
					getArguments().getString(OPT_NAME),
					"",
					getArguments().getString(OPT_CONTENT),
					"");
			break;
		}

	}

	/**
	 * Opens an external application to view the file.
	 */
	private void openFile(String filepath) {
		// A null path and an ActivityNotFoundException from startActivity both show the same
		// cannot-open dialog.
		if(filepath != null){
			File file= new File(filepath);
			file.exists();

			final Uri path = Uri.fromFile(file); 

			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// endsWith is case-sensitive, so a path ending ".ZIP" gets its type from MimeUtils
			// instead.
			if (filepath.endsWith(".zip")) {
				intent.setDataAndType(path, "application/x-html+zip");
			} else {
				intent.setDataAndType(path, MimeUtils.getType(filepath));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			try {
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(null);
				builder.setMessage(getString(R.string.stencil__resource_cannot_open));
				builder.setCancelable(false);
				builder.setPositiveButton(getString(android.R.string.ok), null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(null);
			builder.setMessage(getString(R.string.stencil__resource_cannot_open));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.ok), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications can arrive while the fragment is detached. getResources would then throw,
		// so such updates are skipped.
		if (isAdded()) {
			checked = true;
			lastTimeMillis = System.currentTimeMillis(); // The last time the data updated
			progressBarImage.setImageResource(R.drawable.pause);
			progressBar.setVisibility(View.VISIBLE);
			textSync.setVisibility(View.VISIBLE);
			progressBarImage.setVisibility(View.VISIBLE);
			String textToShow;
			if(data instanceof CatalogsNotification){
				CatalogsNotification downloadProgress = (CatalogsNotification) data;
				// The percentage is a fraction scaled and truncated: 0.456 gives 45. Anything
				// under 0.01 truncates to 0 and shows the sync-in-progress text instead of a
				// number.
				int progressBarStatus = Float.valueOf(downloadProgress.getDownloadingPercentage()*100).intValue();
				if(progressBarStatus == 0){
					textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
				}else{
					textToShow = getResources().getString(R.string.stencil__catalogs_down_catalog,progressBarStatus);
				}

			}else if(data instanceof ResourcesNotification){
				ResourcesNotification downloadProgress = (ResourcesNotification) data;
				String type =  downloadProgress.getType();
				// Capitalizes only the first letter: "DOCUMENT" becomes "Document". An empty type
				// would make substring(0, 1) throw.
				type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
				int progressBarStatus = Float.valueOf(downloadProgress.getDownloadingPercentage()*100).intValue();
				textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res,type,progressBarStatus);
			}else{
				textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
			}

			textSync.setText(textToShow);
		}
	}


	/**
	 * Keeps its own list of catalogs and loads thumbnails through an ImageCacheService with the
	 * default thumbnail drawable.
	 */
	public class CustomCatalogAdapter extends BaseAdapter {


		private final ImageCacheService cacheService;
		private final List<Catalog> catalogs = new ArrayList<Catalog>();
		private OnClickListenerImpl listener = new OnClickListenerImpl();

		public CustomCatalogAdapter(Context context) {
			cacheService = new ImageCacheService(context,R.drawable.document_thumbnail_default);
		}

		@Override
		public int getCount() {
			return catalogs.size();
		}

		@Override
		public Catalog getItem(int position) {
			return catalogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views through ViewHolder tags, so every field of the holder is set again
		 * for each position.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			if (view == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.stencil__view_catalog_item, parent, false);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalog_progressbar);
				holder.image = (ImageView)view.findViewById(R.id.stencil__catalog_image);
				holder.cartIcon = (ImageView)view.findViewById(R.id.stencil__catalog_image_icon);


				holder.progressText = (TextView) view.findViewById(R.id.stencil__catalog_title_progress);

				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			Catalog catalog = getItem(position);

			// Drops the "Name:" prefix from custom1: "Name: Spring" becomes "Spring". This is the
			// title shown once a download is complete.
			String titleCatalog = catalog.getContent().getCustom1().replaceAll("Name:", "").trim();



			String contentPath = catalog.getContent().getContentPath();
			String preview = catalog.getPreviewImagePath();
			boolean dynamic = catalog.isDynamic();
			boolean bookdynamic = catalog.isBookDynamic();
			boolean bookproducts = catalog.isBookWithProducts();

			float progress = catalog.getDownloadProgress();
			ImageCacheRequest imageJob;


			String assetType = catalog.getContent().getCustom4();
			Asset asset = catalog.getContent();


			//icon  dynamic
			if(dynamic || bookdynamic || bookproducts){
				holder.cartIcon.setVisibility(View.VISIBLE);
			}else{
				holder.cartIcon.setVisibility(View.GONE);
			}

			// For StartAt assets the thumbnail comes from the unpacked folder: "/x/cat.zip" gives
			// "/x/cat_zip/1.jpg". If that file is missing, 1T.jpg is tried, and if that is missing
			// too, it falls back to 1.jpg.
			if(assetType.contains("StartAt")){
				if(contentPath != null ){
					preview = contentPath.replace(".zip", "_zip") + File.separator + "1.jpg" ;
				}
				File file= new File(preview);
				if(!file.exists()){


					if(contentPath != null){
						preview = contentPath.replace(".zip", "_zip") + File.separator + "1T.jpg" ;
						File file1= new File(preview);
						if(!file1.exists()){
							preview = contentPath.replace(".zip", "_zip") + File.separator + "1.jpg" ;
						}
					}
				}

				imageJob = new ImageCacheRequest(cacheService, preview);



			}else  {
				// Other assets take their preview through Resource.create. With no asset or
				// preview an empty path is requested, which leaves the default image.
				if(asset!=null && preview != null && !preview.equals("")){
					Resource resource = Resource.create(Type.DOCUMENT, asset, false, "", preview);
					imageJob = new ImageCacheRequest(cacheService,  resource.getPreviewImagePath() );
				}else{
					imageJob = new ImageCacheRequest(cacheService, "");
				}

			}


			// A cached bitmap is shown at once. Otherwise the default thumbnail shows until the
			// bitmap is loaded on the pool and set from the UI thread by ImageCacheListener.
			Bitmap bmp = imageJob.getCache();
			if (bmp == null) {
				holder.image.setImageResource(R.drawable.document_thumbnail_default);
				mThreadPool.submit(imageJob, 
						new ImageCacheListener(holder.image, catalog));
			} else {
				holder.image.setImageBitmap(bmp);
			}





			// Progress under 0.99 counts as downloading. At 0.5 the row shows 50.
			// progressBarStatus is an int, so the bar and text become visible only from 1 percent.
			if (progress < 0.99) {
				int progressBarStatus = Float.valueOf(progress*100).intValue();
				if(progressBarStatus > 0.2){
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressText.setVisibility(View.VISIBLE);
				}

				holder.progressBar.setProgress(progressBarStatus);
				holder.progressText.setText(getResources().getString(R.string.stencil__catalog_download, progressBarStatus));
				 

				view.setClickable(true);
			} else {
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.progressText.setText(titleCatalog);
				

				// A finished catalog is stored as exactly 1.0, so a value such as 0.995 reads as
				// complete later.
				catalog.setProgress(1.0F);

				view.setClickable(false);
			}
			// The catalog is used as the image tag. The click listener reads it, and
			// ImageCacheListener compares it to spot a view recycled for another catalog.
			holder.image.setTag(catalog);
			holder.image.setOnClickListener(listener);

			return view;
		}

		/**
		 * Clears the list before copying, so a null argument yields an empty grid rather than
		 * keeping the old items.
		 */
		public void swap(List<Catalog> newCatalogs) {
			catalogs.clear();
			if (newCatalogs != null) {
				catalogs.addAll(newCatalogs);
			}
			notifyDataSetChanged();
		}

		private class OnClickListenerImpl implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				Catalog catalog = (Catalog)view.getTag();

				String name     = catalog.getContent().getAssetName();
				// Cuts the last four characters, such as an extension: "spring.zip" gives
				// "spring". That id is used for the viewer arguments and the log entries.
				String catalogFile = name.substring(0, name.length() - 4);

				String contentPath = catalog.getContent().getContentPath();
				String preview = catalog.getPreviewImagePath();
				boolean bookdynamic = catalog.isBookDynamic();
				boolean bookproducts = catalog.isBookWithProducts();
				boolean bookresources = catalog.hasReources();
				boolean downloading = catalog.isDownloading();

				boolean dynamic = catalog.isDynamic();

				String assetType = catalog.getContent().getCustom4();

				// Taps on a catalog that is still downloading do nothing.
				if(!downloading){

					if(assetType.contains("StartAt")){


						Bundle args = new Bundle();
						args.putString("catalogId", catalogFile);
						args.putString("title", catalog.getContent().getCustom1().replaceAll("Name:", "").trim());
						args.putString("name", catalogFile);
						args.putString("file", contentPath);
						args.putString("preview", preview);
						args.putBoolean("dynamic", bookdynamic);
						args.putBoolean("bookproduct", bookproducts);
						args.putBoolean("bookresources", bookresources);
						// Requests garbage collection before starting the image-heavy viewer.
						System.gc();
						Intent catalogActivity;


						// Dynamic catalogs, and dynamic books on non-tablet layouts, open in
						// DynamicCatalogActivity. All other StartAt catalogs open in Gallery.
						if (dynamic || (bookdynamic && !getResources().getBoolean(R.bool.isTablet)) ) {

							catalogActivity = new Intent(CatalogsFragment.this.getActivity(), DynamicCatalogActivity.class);
						}
						else
						{


							catalogActivity = new Intent(CatalogsFragment.this.getActivity(), Gallery.class);
						}				


						catalogActivity.putExtras(args);
						startActivity(catalogActivity);

					}else{
						openFile(contentPath);
					}


					// Runs after both open paths, so the catalog is marked read and logged even
					// when openFile ended with the cannot-open dialog.
					catalogsService.setAsReaded(name);

					ttaService.sendLog("ViewContent", "Catalogs", catalogFile, "", contentPath, "");
					ttaService.sendLog("UseFeature", "Catalog", catalogFile, "action=thumbnails;", "", "");
				}



			}

		}
	}

	/**
	 * Caches a row's child views so getView skips findViewById on recycled rows.
	 */
	private static class ViewHolder {
		ImageView image;
		ImageView cartIcon;
		TextView progressText;
		ProgressBar progressBar;

	}

	/**
	 * Gets the loaded bitmap on a pool thread and moves it to the UI thread before touching the
	 * ImageView.
	 */
	class ImageCacheListener implements Runnable, FutureListener<Bitmap> {
		final ImageView image;
		final Catalog catalog;
		private Future<Bitmap> mFuture;

		ImageCacheListener(ImageView image, Catalog catalog) {
			this.image = image;
			this.catalog = catalog;
		}


		@Override public void onFutureDone(Future<Bitmap> future) {
			mFuture = future;
			try {
				// After the fragment is detached, getActivity returns null. The resulting
				// exception is caught, and the bitmap is dropped.
				getActivity().runOnUiThread(this);
			} catch (Exception e) {

			}
		}

		@Override
		public void run() {
			// A view recycled for another catalog meanwhile keeps that catalog's image.
			if (image.getTag() == catalog)
				image.setImageBitmap(mFuture.get());
		}

	}
}
