/*
 * Abstract base for an order screen that combines a ViewPager of featured products (ItemsAdapter),
 * a sliding list of more products (ProductsAdapter) and a sliding totals panel. onLoadFinished
 * fills both adapters and the totals from a ProductCursorLoader. One DataSetObserver is registered
 * on both adapters; on each change it recomputes totals through the subclass's calculateTotals,
 * shows them in the TotalsView and locks drawer navigation once the total is positive.
 * moveToNextFragment serialises the order with toJson, asks EnrollmentNavegationManager for the
 * next fragment and passes MemberType along. Subclasses supply calculateTotals, toJson and
 * getFeaturedProductsSelection.
 */
package com.nordenia.stencil.lib.ui.enroll;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.enroll.adapters.ItemsAdapter;
import com.nordenia.stencil.lib.ui.enroll.adapters.ProductsAdapter;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class ProductListFragment extends BaseFragment
		implements OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	public ProductListFragment() {
		super();
	}

	protected Button totalsBtn;
	protected Button moreProductsBtn;

	protected ListView moreProductsList;

	protected TotalsView mTotalsView;
	protected Totals mTotals;

	/**
	 * Used only by the data set observer to stop drawer navigation once the order has a positive
	 * total.
	 */
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.stencil__fragment_enroll_initialorder, container,
				false);
		return view;
	}

	private TextView waitText;

	/**
	 * Tells the shared slideIn and slideOut listeners which view is animating, the totals panel or
	 * the products list, so it must be set before either animation starts.
	 */
	private View currentAnimationView;

	private Animation slideIn;

	private Animation slideOut;

	protected ProductsAdapter mProductsAdapter;
	protected ItemsAdapter mItemsAdapter;
	protected ViewPager pager;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pager = (ViewPager) view.findViewById(R.id.pager);
		BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
		mItemsAdapter = new com.nordenia.stencil.lib.ui.enroll.adapters.ItemsAdapter(getChildFragmentManager(), getActivity(), act.isTablet());
		// Registered here and unregistered in onDestroyView, so every view creation pairs with one
		// removal.
		mItemsAdapter.registerDataSetObserver(mDataSetObserver);
		pager.setAdapter(mItemsAdapter);
		// Keeps two pages on each side of the current one alive in the pager.
		pager.setOffscreenPageLimit(2);

		totalsBtn = (Button) view
				.findViewById(R.id.limu__initialorder_totals_button);
		totalsBtn.setOnClickListener(this);

		moreProductsBtn = (Button) view
				.findViewById(R.id.limu__initialorder_more_button);
		moreProductsBtn.setOnClickListener(this);

		moreProductsList = (ListView) view
				.findViewById(R.id.limu__initialorder_products_list);

		// Starts with no cursor; onLoadFinished swaps one in.
		mProductsAdapter = new ProductsAdapter(getActivity(), null, 0);
		mProductsAdapter.registerDataSetObserver(mDataSetObserver);
		moreProductsList.setAdapter(mProductsAdapter);

		mTotalsView = (TotalsView) view
				.findViewById(R.id.networkbuilder__TotalsView);

		waitText = (TextView) view
				.findViewById(R.id.limu_initial_order_emptyview_tv);

		slideIn = AnimationUtils.loadAnimation(getActivity(),
				R.animator.slide_in_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The totals panel is shown and refreshed as its slide-in begins, so it displays
				// current figures while it rises.
				if (currentAnimationView == mTotalsView) {
					mTotalsView.setVisibility(View.VISIBLE);
					mDataSetObserver.onChanged();
				} else {
					moreProductsList.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		slideOut = AnimationUtils.loadAnimation(getActivity(),
				R.animator.slide_out_down);
		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding waits for the slide-out to end, so the view stays visible while it slides
				// away.
				if (currentAnimationView == mTotalsView) {
					mTotalsView.setVisibility(View.GONE);
				} else {
					moreProductsList.setVisibility(View.GONE);
				}
			}
		});

		Button closeBtn = (Button) mTotalsView
				.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				currentAnimationView = mTotalsView;
				mTotalsView.startAnimation(slideOut);
			}
		});

	}

	@Override
	public void onDestroyView() {
		mProductsAdapter.unregisterDataSetObserver(mDataSetObserver);
		mItemsAdapter.unregisterDataSetObserver(mDataSetObserver);
		super.onDestroyView();
	}

	/**
	 * Data set observer.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Any NullPointerException, for example when mTotals is still null while total is
			// read, is caught and that update is skipped.
			try {
				calculateTotals();

				mTotalsView.setTotals(mTotals);
				// Navigation is switched off the first time the total goes above zero; nothing in
				// this class switches it back on.
				if (mTotals.total > 0) {
					if (mDrawerItemClickListener.isNavigationAllowed()) {
						mDrawerItemClickListener.setNavigationAllowed(false);
					}
				}
			} catch (NullPointerException npe) {
			}

		}
	};

	@Override
	public void onClick(View v) {
		if (v == totalsBtn) {
			onAllButtonClick();
		} else if (v == moreProductsBtn) {
			onMoreProductsButtonClick();
		}

	}

	/**
	 * Totals are recomputed before toJson so the JSON reflects the current quantities. The next
	 * fragment receives a fresh bundle that holds only MemberType, read from this fragment's
	 * arguments, which therefore must be set.
	 */
	public void moveToNextFragment() {
		try {
			calculateTotals();

			EnrollmentNavegationManager enm = new EnrollmentNavegationManager(
					getActivity());
			enm.setJsonData(toJson());

			Fragment fragment = enm.next(this);

			String memberType = getArguments().getString("MemberType");
			Bundle extra = new Bundle();
			extra.putString("MemberType", memberType);
			fragment.setArguments(extra);

			((MainActivity) getActivity()).addFragment(fragment);

		} catch (JSONException e) {
			// For each of the four exceptions only the stack trace is printed, and no fragment is
			// added.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * While the list is open the totals button is hidden, and onAllButtonClick opens the totals
	 * panel only when the list is GONE.
	 */
	protected void onMoreProductsButtonClick() {
		currentAnimationView = moreProductsList;
		// The branch below reads the state before the click. When closing, the slide-out
		// listener hides the list once the slide ends.
		if (moreProductsList.getVisibility() != View.GONE) {
			totalsBtn.setVisibility(View.VISIBLE);
			moreProductsBtn.setText(R.string.enroll_more_products);
			moreProductsBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sort_arrow_up, 0);
			moreProductsList.startAnimation(slideOut);
		} else {
			moreProductsList.setVisibility(View.VISIBLE);
			totalsBtn.setVisibility(View.INVISIBLE);
			moreProductsBtn.setText(R.string.enroll_totals_close);
			moreProductsBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sort_arrow_down, 0);
			moreProductsList.startAnimation(slideIn);
		}
	}

	/**
	 * Opens the totals panel only when both it and the list are GONE; the panel's close button
	 * slides it out again.
	 */
	protected void onAllButtonClick() {
		if (moreProductsList.getVisibility() == View.GONE
				&& mTotalsView.getVisibility() == View.GONE) {
			currentAnimationView = mTotalsView;
			mTotalsView.startAnimation(slideIn);
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader must be a ProductCursorLoader, or this cast fails.
		ProductCursorLoader localProductCursorLoader = (ProductCursorLoader) loader;
		mProductsAdapter
				.swapCursor(data, localProductCursorLoader.getOrderItems());
		mItemsAdapter.setProducts(localProductCursorLoader
				.getFeaturedProducts());
		mTotals = localProductCursorLoader.getTotals();
		mTotalsView.setTotals(mTotals);

		final int total = mProductsAdapter.getCount();
		// The wait text is hidden only when the list has rows; an empty result leaves it showing.
		if (total > 0) {
			waitText.setVisibility(View.INVISIBLE);
		}
		
		Log.v("onViewCreated", "pager.getWidth() "+pager.getWidth());
		// Integer division sets the page margin to about a twelfth of the pager width: a width of
		// 690 gives (690+30)/12 = 60, and an unmeasured width of 0 gives 2.
		int margin = (pager.getWidth()+30) / 12;
		 
		Log.v("onViewCreated", "margin "+margin);
		pager.setPageMargin(margin);
		
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the list cursor is dropped; the pager items and totals are kept.
		mProductsAdapter.swapCursor(null);

	}

	/**
	 * Converts each product with a positive quantity into an order item, in the order that
	 * getOrderProducts returns them.
	 */
	protected List<OrderItem> getOrderItems() {
		List<OrderItem> items = new ArrayList<OrderItem>();
		List<Product> products = getOrderProducts();
		for (Product product : products) {
			if (product.Qty > 0) {
				items.add(product.createOrderItem());
			}
		}
		return items;
	}

	/**
	 * List products come before pager products, and a product held by both adapters appears twice
	 * in the result.
	 */
	protected List<Product> getOrderProducts() {
		List<Product> items = new ArrayList<Product>();
		List<Product> products = new ArrayList<Product>();
		products.addAll(mProductsAdapter.getItems());
		products.addAll(mItemsAdapter.getItems());
		for (Product product : products) {
			if (product.Qty > 0) {
				items.add(product);
			}
		}
		return items;
	}

	/**
	 * The data set observer and moveToNextFragment call this before reading mTotals or calling
	 * toJson.
	 */
	public abstract void calculateTotals();

	public abstract String getFeaturedProductsSelection();

	/**
	 * The returned string is handed to EnrollmentNavegationManager.setJsonData before the next
	 * fragment is chosen.
	 */
	public abstract String toJson();
}
