/*
 * Shows one level of a category tree of documents and/or videos as a grid, alongside a drawer menu
 * of the full category tree. Two loaders feed it: loader 0 fills the grid with the children of
 * mCategory, and loader 1 hands all categories to the CategoryTreeMenuManager, which then
 * re-expands the remembered branches. Tapping a grid cell or a menu entry goes through navigate,
 * which either pushes a new non-root fragment for a subcategory or opens a resource in an external
 * viewer. The static fields carry the root category and the expanded menu branches from one
 * instance to the next. A root instance created in onCreate clears that state.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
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
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.MimeUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid cell clicks arrive through onItemClick, and drawer menu clicks arrive through the
 * ListAdapter listener methods.
 */
public class CategoryTreeFragment extends BaseFragment implements AdapterView.OnItemClickListener, ListAdapter.OnCategoryClickListener {

	private static final String ARG_TITLE = "title";
	private static final String ARG_TYPE = "type";
	private static final String ARG_CATEGORY = "category";
	private static final String ARG_ROOT_CATEGORY = "root_category";

	private TextView textWaitDownload;
	private GridView catGrid;
	private String mCategory;
	private CategoryTreeAdapter catGridAdapter;
	@Inject
	private ResourcesService resourceService;
	@Inject
	TTAHelper ttaService;
	
	private ResourceType resourceType;
	
	/**
	 * Static, so every instance shares these: the root instance sets them, and later subcategory
	 * instances read them to restore the menu's expansion.
	 */
	public static boolean isRootCategory;
	public static String rootCategory;
	public static List<String> expandedIds = new ArrayList<String>();
	private ImageFetcherUsingThumbnailGenerator imageFetcher;
	private CategoryTreeMenuManager catTreeMgr;
	/**
	 * Set when a viewer is launched and cleared in onResume, so that each opened resource gets
	 * exactly one CloseContent log.
	 */
	private Resource openedResource;
	
	/**
	 * Builds the root view: with a null category the hierarchy becomes "root", the title is null,
	 * and isRoot is true.
	 */
	public static CategoryTreeFragment newInstance(ResourceType type) {
		return newInstance(type, null, true);
	}

	public static CategoryTreeFragment newInstance(ResourceType type, String category, boolean isRoot, String title) {
		CategoryTreeFragment result = new CategoryTreeFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, type.toString());
		args.putString(ARG_TITLE, title);
		args.putBoolean(ARG_ROOT_CATEGORY, isRoot);
		args.putString(ARG_CATEGORY, category);
		result.setArguments(args);
		return result;
	}
	
	public static CategoryTreeFragment newInstance(ResourceType type, Category category, boolean isRoot) {
		// A null category maps to the hierarchy "root" with no title; otherwise the category's
		// hierarchy and name are used.
		return newInstance(type, category == null ? "root" : category.getHierarchy(), isRoot, category == null ? null : category.getName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceType = ResourceType.valueOf(getArguments().getString(ARG_TYPE));
		mCategory = getArguments().getString(ARG_CATEGORY);
		isRootCategory = getArguments().getBoolean(ARG_ROOT_CATEGORY);
		// Only a root instance resets the shared expansion list and records which category the
		// menu should open first.
		if (isRootCategory) {
			expandedIds =  new ArrayList<String>();
			rootCategory = getArguments().getString(ARG_CATEGORY);
		}
		imageFetcher = Helper.createImageFetcher(getActivity(), getActivity().getSupportFragmentManager(), resourceType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_resource_main, container, false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		String title = getArguments().getString(ARG_TITLE);
		// A missing, empty or "root" title falls back to a heading chosen by the resource type.
		if (title == null || title.equals("") || title.equals("root")) {
			if (resourceType.type == Type.DOCUMENT) {
				title = getString(R.string.stencil__resource_document_title);
			} else if (resourceType.type == Type.DOCUMENT_AND_VIDEO) {
				title = getString(R.string.stencil__resource_document_video_category_title);
			} else {
				title = getString(R.string.stencil__resource_video_title);
			}
		}

		// The first action bar button toggles the end drawer and the second toggles the start
		// drawer; each first closes all drawers.
		ActionBarCustomizationUtil.makeActionBar(title, "", R.drawable.filtros, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
				dLayout.closeDrawers();
				if (dLayout.isDrawerOpen(Gravity.END)) {
					dLayout.closeDrawer(Gravity.END);
				} else {
					dLayout.openDrawer(Gravity.END);
				}
			}
		}, "", R.drawable.ic_menu_menu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
				dLayout.closeDrawers();
				if (dLayout.isDrawerOpen(Gravity.START)) {
					dLayout.closeDrawer(Gravity.START);
				} else {
					dLayout.openDrawer(Gravity.START);
				}
			}
		}, getActivity());
		
		catGrid = (GridView) v.findViewById(R.id.stencil__resource_main_grid);
		textWaitDownload = (TextView) v.findViewById(R.id.stencil__resource_available_text);
		textWaitDownload.setText(getString(resourceType.rStringEmpty));
		
		catGrid.setOnItemClickListener(this);
		catGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Thumbnail loading is paused while the grid flings and resumed in every other
				// scroll state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		catGridAdapter = new CategoryTreeAdapter(getActivity(), imageFetcher);
		catGrid.setAdapter(catGridAdapter);

		// This sets the initial visibility of the empty text before any load finishes;
		// onLoadFinished sets it again from countAll.
		if (resourceService.count(resourceType.type, mCategory) != 0) {
			textWaitDownload.setVisibility(View.GONE);
		} else {
			textWaitDownload.setVisibility(View.VISIBLE);
		}
		catTreeMgr = new CategoryTreeMenuManager(getActivity(), resourceService, resourceType.type);
		catTreeMgr.setCategoryClickListener(this);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Loader 0 supplies the grid's items: the children of mCategory, with updates throttled to
		// one every 100 ms.
		getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<List<ResourceTreeItem>>() {
			@Override
			public Loader<List<ResourceTreeItem>> onCreateLoader(int i, Bundle bundle) {
				AsyncTaskLoader<List<ResourceTreeItem>> cl = new CategoryTreeLoader(getActivity(), resourceService, resourceType.type, mCategory);
				cl.setUpdateThrottle(100);
				return cl;
			}
			@Override
			public void onLoadFinished(Loader<List<ResourceTreeItem>> loader, List<ResourceTreeItem> data) {
				// When countAll reports nothing for this category, the grid is cleared and the
				// empty text shown, even if the loader returned data.
				if (resourceService.countAll(resourceType.type, mCategory) > 0) {
					textWaitDownload.setVisibility(View.GONE);
					catGridAdapter.swap(data);
					
				} else {
					textWaitDownload.setVisibility(View.VISIBLE);
					catGridAdapter.swap(null);
				}
			}
			@Override
			public void onLoaderReset(Loader<List<ResourceTreeItem>> loader) {
				catGridAdapter.swap(null);
			}
		});
		
		// Loader 1 supplies every category of the type for the drawer menu.
		getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<List<Category>>() {
			@Override
			public Loader<List<Category>> onCreateLoader(int i, Bundle bundle) {
				AsyncTaskLoader<List<Category>> cl = new ResourceCategoryLoader(getActivity(), resourceService, resourceType.type);
				cl.setUpdateThrottle(100);
				return cl;
			}
			@Override
			public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
				catTreeMgr.setFullQualifiedCategories(data);
				// The menu is first expanded down to this fragment's category from the root, then
				// each branch saved by onCategoryClick is expanded again.
				catTreeMgr.expand(rootCategory, mCategory);
				if (expandedIds.size() > 0) {
					for (final String category : expandedIds) {
						catTreeMgr.expand(category, category);
					}
				}
			}
			
			@Override
			public void onLoaderReset(Loader<List<Category>> loader) {
				catTreeMgr.resetAdapter();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reaching onResume with openedResource set means the user has come back from the viewer
		// that openFile started.
		if (openedResource != null) {
			ttaService.sendLog("CloseContent", openedResource.getType().toString(), 
					openedResource.getContent().getAssetName(), 
					"", openedResource.getFilePath(), "");
			openedResource = null;
		}
	}

	@Override
	public void onExpandCategoryClick(View v) {
		
		try {
			// The tags are set in ListAdapter.getView: the index tag holds the row position, and
			// the image tag holds "+" for a collapsed row or "-" for an expanded one. Any failure
			// here, such as a missing tag, is only logged.
			ImageButton b = (ImageButton) v;
			int index = (Integer) b.getTag(R.string.button_index_key);
			String name = catTreeMgr.getCategoryCode(index);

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
	
	@Override
	public void onCategoryClick(int position, String id) {
		
		DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
		// The current expansion is saved before navigating, so the next fragment's menu loader can
		// restore it.
		CategoryTreeFragment.expandedIds = catTreeMgr.getExpandedIds();
		CategoryTreeMenuManager.setIdxToPaint(position);
		dLayout.closeDrawers();

		Log.e("onCategoryClick", "id:"	+ id );
		// An id that matches a grid item is navigated to directly. Otherwise the category is
		// looked up by hierarchy and wrapped in a category item, and the back stack is popped down
		// to and including its first entry before navigating.
		Object item = catGridAdapter.getItem(id);
		if (null != item) {
			navigate((ResourceTreeItem) item);
		} else {
			Category cat = resourceService.getCategoryByHierarchy(resourceType.type, id);
			if (null != cat) {
				ResourceTreeItem rItem = new ResourceTreeItem();
				rItem.category = cat;
				rItem.type = ItemType.ITEM_CATEGORY;

				FragmentManager fm = getFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				navigate(rItem);
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		navigate((ResourceTreeItem) parent.getItemAtPosition(position));
	}

	private void navigate(ResourceTreeItem item) {
		// Category items open a nested, non-root fragment for that category. Resource items are
		// only marked as read and logged when openFile reports that the viewer was launched.
		if (item.type == ItemType.ITEM_CATEGORY) {
			replaceCurrentFragment(newInstance(resourceType, item.category, false), true);
			ttaService.sendLog("Navigate", "", "", "", 
					resourceType.type.toString(), resourceType.type + "." + item.category.getName());
		} else {
			
			Resource resource = item.resource;
			
			String path = resource.getContent().getContentPath();
			
			if (openFile(resource, path)) {
				
				String resourceId = resource.getContent().getAssetId();
				resourceService.setAsReaded(resourceType.type, resourceId);
				ttaService.sendLog("ViewContent", 
						resource.getType().toString(), resource.getContent().getAssetName(), "", 
						resource.getFilePath(), "");
			}
		}
	}
	
	private boolean openFile(Resource item, String uri) {
		boolean result = true;
		File file = new File(uri);
		file.exists();
		Uri path = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// A ".zip" path is typed "application/x-html+zip", and any other path takes the type
		// MimeUtils gives for it.
		if (uri.endsWith(".zip")) {
			intent.setDataAndType(path, "application/x-html+zip");
		} else {
			intent.setDataAndType(path, MimeUtils.getType(uri));
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
			// startActivity returns once the launch is requested, so the close is logged when
			// this fragment resumes after the viewer.
			openedResource = item;
		} catch (ActivityNotFoundException e) {
			// When no app can handle the intent, a dialog is shown and false is returned, so
			// navigate neither marks the resource as read nor logs it.
			result = false;
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, getResources(),
					getString(R.string.stencil__resource_cannot_open));
			showDialogOnTop(dialog);
		}

		return result;
	}

}
