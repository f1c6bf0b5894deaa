/*
 * Lists the resources of one category in a grid and opens a tapped resource in an external viewer
 * app. The type, category id and title come in as arguments, are read in onCreate, and feed the
 * loader, the image fetcher and the action bar. A loader started in onActivityCreated fills the
 * adapter and toggles the empty-state text. A tap builds a view intent for the file, and the
 * resource is marked as read and its view logged only when an activity accepts it.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.MimeUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.io.File;
import java.util.List;

public class ResourceItemFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Resource>>  {

	@Inject TTAHelper ttaService;

	private static final String ARG_TYPE = "type";
	private static final String ARG_CATEGORY = "category";
	private static final String ARG_NAME = "name";

	private ResourceType resourceType;
	private ResourceItemAdapter adapter;
	private GridView grid;
	private ImageFetcherUsingThumbnailGenerator imageFetcher;
	private String categoryId;
	private String categoryName;
	private TextView textWaitDownload;
	@Inject private ResourcesService resourceService;
	/**
	 * Last tapped resource; onItemClick sets it before calling openFile, which reads it for its
	 * log.
	 */
	private Resource item;
	private static final int REQUEST_CODE = 1;

	/**
	 * Arguments survive recreation of the fragment by the system; the type is stored by enum name
	 * so valueOf in onCreate restores the same constant.
	 */
	public static ResourceItemFragment newInstance(ResourceType type, String categoryId, String categoryName) {
		final ResourceItemFragment result = new ResourceItemFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_TYPE, type.toString());
		args.putString(ARG_CATEGORY, categoryId);
		args.putString(ARG_NAME, categoryName);
		result.setArguments(args);
		return result;
	}

	public ResourceItemFragment() {
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		resourceType = ResourceType.valueOf(args.getString(ARG_TYPE));
		categoryId = args.getString(ARG_CATEGORY);
		categoryName = args.getString(ARG_NAME);
		imageFetcher = Helper.createImageFetcher(getActivity(), getActivity().getSupportFragmentManager(), resourceType);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_resource, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		grid = (GridView) view.findViewById(R.id.stencil__resource_main_grid);
		textWaitDownload = (TextView)view.findViewById(R.id.stencil__resource_available_text);
		// The category name given at creation becomes the action bar title.
		ActionBarCustomizationUtil.makeActionBar(categoryName, getActivity());
		textWaitDownload.setText(getString(resourceType.rStringEmpty));
		grid.setOnItemClickListener(this);

		// setPauseWork receives true only while the grid flings and false for every other scroll
		// state.
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				if (scrollState == SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		adapter = new ResourceItemAdapter(getActivity(), imageFetcher);
		grid.setAdapter(adapter);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Id 0 reuses an existing loader, so a recreated fragment gets the last delivered list
		// without a new load.
		getLoaderManager().initLoader(0, null, this);
	}


	/**
	 * Marking as read and the view and feature logs happen only after a successful launch; if no
	 * app handles the file, openFile has already shown a dialog and nothing else happens.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		item = (Resource) parent.getItemAtPosition(position);
		String path = item.getContent().getContentPath();
		if(openFile(path)){
			String resourceId = item.getContent().getAssetId();
			resourceService.setAsReaded(resourceType.type, resourceId);
			ttaService.sendLog("ViewContent", item.getType().toString(), item.getContent().getAssetName(), "", item.getFilePath(),"");
			ttaService.sendLog("UseFeature", "Resource", item.getContent().getAssetName(), "action=thumbnails;", "", "");
		}
	}

	/**
	 * Returns true once startActivity accepts the intent and false only on
	 * ActivityNotFoundException. The path must not be null, since new File throws
	 * NullPointerException on null.
	 */
	private boolean openFile(String uri){
		boolean result=true;
		File file = new File(uri);
		file.exists();

		Uri path = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Paths ending in ".zip" get the fixed type "application/x-html+zip"; every other path
		// takes whatever type MimeUtils.getType derives from it.
		if(uri.endsWith(".zip"))
			intent.setDataAndType(path, "application/x-html+zip");
		else
			intent.setDataAndType(path, MimeUtils.getType(uri));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
			// startActivity returns as soon as the launch is requested, so this log is sent then,
			// not when the viewer is closed.
			ttaService.sendLog("CloseContent", item.getType().toString(), item.getContent().getAssetName(), "", item.getFilePath(),"");
		} catch (ActivityNotFoundException e) {
			result=false;
			// Tells the user that no app can open the file, shown above the current screen.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, getResources(), getString(R.string.stencil__resource_cannot_open));
			showDialogOnTop(dialog);
		}
		return result;
	}

	@Override public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
		final AsyncTaskLoader<List<Resource>> cl = new ResourceItemLoader(getActivity(), resourceService, resourceType.type, categoryId);
		// Loads are spaced at least 5000 ms apart.
		cl.setUpdateThrottle(5000);

		return cl;
	}

	@Override public void onLoadFinished(Loader<List<Resource>> loader, List<Resource> data) {
		adapter.swap(data);
		// Any item hides the empty-state text; an empty or null delivery leaves the adapter empty
		// and shows it.
		if(adapter.getCount() > 0)
			textWaitDownload.setVisibility(View.GONE);
		else
			textWaitDownload.setVisibility(View.VISIBLE);

	}

	@Override public void onLoaderReset(Loader<List<Resource>> loader) {
		// Empties the adapter so the grid holds none of the loader's old list.
		adapter.swap(null);
	}
}
