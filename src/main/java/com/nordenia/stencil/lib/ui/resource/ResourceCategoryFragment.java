/*
 * Shows the categories of one resource kind in a grid and keeps a side tree menu of the same
 * categories, opening a per-category item list when either is tapped. The kind arrives as a
 * fragment argument and is read in onCreate. It then sets the title, the empty-state text, the
 * image fetcher, the loader and the tree menu built in onViewCreated. Categories come from a
 * loader started in onActivityCreated; each delivery replaces the grid adapter's contents and
 * toggles the empty-state text, and a loader reset clears both the grid and the tree menu. Both
 * click paths replace this fragment with an item fragment and send the same navigation log.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.CategoryTreeMenuManager;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.List;

public class ResourceCategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Category>>, ListAdapter.OnCategoryClickListener {

	@Inject TTAHelper ttaService;

	private static final String ARG_TYPE = "type";
	/**
	 * Set in onCreate from the arguments and read by every later callback, so nothing may use it
	 * before onCreate has run.
	 */
	private ResourceType resourceType;
	private CategoryTreeMenuManager catTreeMgr;
	private ResourceCategoryAdapter catGridAdapter;
	private GridView catGrid;
	/**
	 * Shared between the grid adapter and the scroll listener, which toggles its paused state.
	 */
	private ImageFetcherUsingThumbnailGenerator imageFetcher;
	private TextView textWaitDownload;

	@Inject private ResourcesService resourceService;

	/**
	 * The type is stored by its enum name, since ResourceType does not override toString, so
	 * ResourceType.valueOf in onCreate turns it back into the same constant, also when the system
	 * recreates the fragment from its saved arguments.
	 */
	public static ResourceCategoryFragment newInstance(ResourceType type) {
		final ResourceCategoryFragment result = new ResourceCategoryFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_TYPE, type.toString());
		result.setArguments(args);
		return result;
	}

	public ResourceCategoryFragment() {
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceType = ResourceType.valueOf(getArguments().getString(ARG_TYPE));
		imageFetcher = Helper.createImageFetcher(getActivity(), getActivity().getSupportFragmentManager(), resourceType);
	}


	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.stencil__fragment_resource_main, container, false);
		return layout;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String title;
		// DOCUMENT and DOCUMENT_AND_VIDEO each get their own title; any other type falls through
		// to the video title.
		if (resourceType.type == Type.DOCUMENT) {
			title = getString(R.string.stencil__resource_document_title);
		} else if (resourceType.type == Type.DOCUMENT_AND_VIDEO) {
			title = getString(R.string.stencil__resource_document_video_category_title);
		} else {
			title = getString(R.string.stencil__resource_video_title);
		}
		ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "", R.drawable.ic_menu_menu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes all drawers first, then opens or closes the start drawer depending on
				// whether it still reports itself open; the cast requires the host activity to be
				// a MainActivity.
				DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
				dLayout.closeDrawers();
				if (dLayout.isDrawerOpen(Gravity.START))
					dLayout.closeDrawer(Gravity.START);
				else
					dLayout.openDrawer(Gravity.START);
			}
		}, getActivity());
		catGrid = (GridView) view.findViewById(R.id.stencil__resource_main_grid);

		textWaitDownload = (TextView)view.findViewById(R.id.stencil__resource_available_text);
		textWaitDownload.setText(getString(resourceType.rStringEmpty));

		catGrid.setOnItemClickListener(this);

		// setPauseWork receives true only in the fling state and false for idle or touch
		// scrolling.
		catGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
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
		catGridAdapter = new ResourceCategoryAdapter(getActivity(), imageFetcher);
		catGrid.setAdapter(catGridAdapter);

		// Sets the empty-state text's first visibility from whatever the new adapter already
		// holds; onLoadFinished repeats the same check after each delivery.
		if(catGridAdapter.getCount() != 0)
			textWaitDownload.setVisibility(View.GONE);
		else
			textWaitDownload.setVisibility(View.VISIBLE);

		// The tree menu reports its clicks back through onExpandCategoryClick and onCategoryClick,
		// and onLoaderReset resets its adapter.
		catTreeMgr = new CategoryTreeMenuManager(getActivity(), resourceService, resourceType.type);
		catTreeMgr.setCategoryClickListener(this);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Id 0 reuses a loader that already exists under that id, so a recreated fragment receives
		// the last delivered categories instead of starting a fresh load.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		final AsyncTaskLoader<List<Category>> cl = new ResourceCategoryLoader(getActivity(), resourceService, resourceType.type);
		// Loads are spaced at least 5000 ms apart, so a burst of change notifications from the
		// service's observer leads to fewer reloads.
		cl.setUpdateThrottle(5000);

		return cl;
	}

	@Override public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
		// Runs with the full category list; the empty text is shown only when the adapter ends up
		// with no items.
		catGridAdapter.swap(data);
		if(catGridAdapter.getCount() != 0)
			textWaitDownload.setVisibility(View.GONE);
		else
			textWaitDownload.setVisibility(View.VISIBLE);
	}

	@Override public void onLoaderReset(Loader<List<Category>> loader) {
		// Drops the grid's and the tree menu's hold on the loader's data before the loader
		// releases it.
		catGridAdapter.swap(null);
		catTreeMgr.resetAdapter();
	}

	/**
	 * The button's tags carry the category index and a marker; "+" marks the node as opened and
	 * expands it, and any other marker marks it closed and collapses it. Any exception, such as a
	 * missing tag or a view that is not an ImageButton, is only logged at debug level and the
	 * click is ignored.
	 */
	@Override public void onExpandCategoryClick(View v) {
		try {
			ImageButton b = (ImageButton)v;
			int index = (int) b.getTag(R.string.button_index_key);
			String name = catTreeMgr.getCategoryName(index);
			if (b.getTag(R.string.button_image_key).toString().equals("+")) {
				catTreeMgr.setOpended(index, true);
				catTreeMgr.expand(name, name);
			} else {
				catTreeMgr.setOpended(index, false);
				catTreeMgr.collapse(name, false);
			}
		} catch (Exception e) {
			Log.d("Error=", "" + e.getMessage());
		}
	}

	/**
	 * Closes the drawers, then resolves the position against the grid adapter's categories and
	 * navigates the same way as onItemClick.
	 */
	@Override public void onCategoryClick(int position, String name) {
		DrawerLayout dLayout = ((MainActivity) this.getActivity()).getDrawerLayout();
		dLayout.closeDrawers();
		final Category item = (Category) catGridAdapter.getItem(position);
		final String categoryId = item.getId();
		final String categoryName = item.getName();
		replaceCurrentFragment(ResourceItemFragment.newInstance(resourceType, categoryId, categoryName), true);
		ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type+"."+categoryName);
	}


	/**
	 * Replaces this fragment with the item list of the tapped category and logs the navigation;
	 * the last log argument joins the type's string form and the category name with a dot, e.g.
	 * "DOCUMENT.Forms" for a category named Forms when the type prints as DOCUMENT.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Category item = (Category) parent.getItemAtPosition(position);
		final String categoryId = item.getId();
		final String categoryName = item.getName();
		replaceCurrentFragment(ResourceItemFragment.newInstance(resourceType, categoryId, categoryName), true);
		ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type+"."+categoryName);
	}
}
