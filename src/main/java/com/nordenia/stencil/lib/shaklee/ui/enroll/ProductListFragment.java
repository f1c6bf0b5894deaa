/*
 * Builds the shared enrollment order screen: featured products sit in a ViewPager through
 * ItemsAdapter, and the remaining products sit in a sliding list through ProductsAdapter, both
 * filled from a ProductCursorLoader in onLoadFinished. One DataSetObserver is registered on both
 * adapters, so any quantity change reruns the subclass's calculateTotals and pushes mTotals into
 * the TotalsView. The totals panel and the product list share one slide-in and one slide-out
 * animation, and currentAnimationView tells their listeners which view to show or hide, so it must
 * be set before every startAnimation. Subclasses supply totals, JSON and the featured selection,
 * and moveToNextFragment hands the serialized order to the navigation manager.
 */
package com.nordenia.stencil.lib.shaklee.ui.enroll;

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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.shaklee.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.shaklee.ui.widget.TotalsView;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.shaklee.ui.enroll.adapters.ProductsAdapter;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.enroll.adapters.ItemsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Abstract class that serves as a common base for order fragments.
 */
public abstract class ProductListFragment extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Target of the shared slideIn/slideOut listeners; whichever view is not mTotalsView is
     * treated as moreProductsList.
     */
    private View currentAnimationView;
    protected ViewPager pager;
    protected ItemsAdapter mItemsAdapter;
    protected ProductsAdapter mProductsAdapter;
    protected TotalsView mTotalsView;
    protected Totals mTotals;
    protected Button totalsBtn;
    protected Button moreProductsBtn;
    protected ListView moreProductsList;
    private Animation slideOut;
    private Animation slideIn;
    private TextView waitText;
	
    /**
     * Must refresh mTotals from the current quantities; it is called by the observer, by
     * onLoadFinished after mTotals is replaced, and before toJson in moveToNextFragment.
     */
    public abstract void calculateTotals();
    public abstract String toJson();
    public abstract String getFeaturedProductsSelection();
    
    /**
     * Shared by both adapters, so a quantity change in either the pager or the list recomputes and
     * redisplays the totals.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
            try{
                calculateTotals();
                mTotalsView.setTotals(mTotals);
            }catch(NullPointerException ex){
                
            }
			
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_initialorder, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pager = (ViewPager) view.findViewById(com.nordenia.stencil.lib.R.id.pager);

		// The hosting activity must be a BaseFragmentActivity, since the cast and isTablet decide
		// the button layout.
		BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
		mItemsAdapter = new ItemsAdapter(getChildFragmentManager(), getActivity(), act.isTablet());
		// The observer is registered here and removed in onDestroyView; each view creation pairs
		// one registration with one removal per adapter.
		mItemsAdapter.registerDataSetObserver(mDataSetObserver );
		pager.setAdapter(mItemsAdapter);
		// page left and right so two screens on each side
		pager.setOffscreenPageLimit(2);  
		totalsBtn = (Button) view.findViewById(com.nordenia.stencil.lib.R.id.limu__initialorder_totals_button);

		// The totals button is only usable on phones; on tablets INVISIBLE keeps its layout space
		// while hiding it.
		if(!act.isTablet()){
			
			totalsBtn.setVisibility(Button.VISIBLE);
		}else{
			totalsBtn.setVisibility(Button.INVISIBLE);
		}
		totalsBtn.setOnClickListener(this);

		moreProductsBtn = (Button) view.findViewById(com.nordenia.stencil.lib.R.id.limu__initialorder_more_button);
		moreProductsBtn.setOnClickListener(this);
		
		moreProductsList = (ListView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__initialorder_products_list);
		// Starts with no cursor; rows appear once onLoadFinished swaps in the loader's cursor and
		// cached products.
		mProductsAdapter = new ProductsAdapter(getActivity(), null, 0);
		mProductsAdapter.registerDataSetObserver(mDataSetObserver);
		moreProductsList.setAdapter(mProductsAdapter);
		
		mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
		waitText = (TextView) view.findViewById(R.id.limu_initial_order_emptyview_tv);
		
		slideIn = AnimationUtils.loadAnimation(getActivity(),
				R.animator.slide_in_up );
		// The target is made visible at the start so the slide-in is seen; opening the totals
		// panel also forces a fresh totals calculation.
		slideIn.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				if(currentAnimationView == mTotalsView){
					mTotalsView.setVisibility(View.VISIBLE);
					mDataSetObserver.onChanged();
				}else{
					moreProductsList.setVisibility(View.VISIBLE);	
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}});

		slideOut = AnimationUtils.loadAnimation(getActivity(),
				com.nordenia.stencil.lib.R.animator.slide_out_down);
		// Hiding waits for the end of the animation, so the view stays visible while it slides
		// out.
		slideOut.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(currentAnimationView == mTotalsView){
					mTotalsView.setVisibility(View.GONE);
				}else{

					moreProductsList.setVisibility(View.GONE);					
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}});
		
		Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Set before starting, so the slideOut listener hides the totals panel and not the
				// list.
				currentAnimationView = mTotalsView;
				mTotalsView.startAnimation(slideOut);
			}});

		// Gives the observer a Totals object before the loader delivers one; onLoadFinished
		// replaces it.
		mTotals = new Totals();
	}

	
	@Override
	public void onDestroyView() {
		// Removing the observer stops later adapter changes from calling calculateTotals or
		// mTotalsView after the view is torn down.
		mProductsAdapter.unregisterDataSetObserver(mDataSetObserver);
		mItemsAdapter.unregisterDataSetObserver(mDataSetObserver);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v == totalsBtn)
			onAllButtonClick();
		else if (v == moreProductsBtn)
			onMoreProductsButtonClick();
	}
	
	/**
	 * Totals are recalculated before toJson, so the JSON passed to the navigation manager reflects
	 * the latest quantities. The arguments must hold a bundle, and only MemberType is carried into
	 * the next fragment. The host must be a MainActivity. Any of the four caught exceptions is
	 * printed and no fragment is added.
	 */
	public void moveToNextFragment() {
		try {
			calculateTotals();

			EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
			enm.setJsonData(toJson());
			Fragment fragment = enm.next(this);
			String memberType = getArguments().getString("MemberType");
			Bundle extra = new Bundle();
			extra.putString("MemberType", memberType);
			fragment.setArguments(extra);
			((MainActivity) getActivity()).addFragment(fragment);

		} catch (JSONException e) {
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
	 * Toggles the product list. Opening hides the totals button and shows a down arrow with the
	 * close text. Closing restores the button for phones and the up arrow, then slides the list
	 * out.
	 */
	protected void onMoreProductsButtonClick() {	
		currentAnimationView = moreProductsList;
		// The list is closing when it is currently shown; it stays visible so the slide-out can
		// play, and the slideOut listener hides it at the end.
		boolean closing = moreProductsList.getVisibility() != View.GONE;
		moreProductsList.setVisibility(View.VISIBLE);
		if(closing){
			BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
			if(!act.isTablet()){
				totalsBtn.setVisibility(Button.VISIBLE);
			}else{
				totalsBtn.setVisibility(Button.INVISIBLE);
			}
			moreProductsBtn.setText(R.string.enroll_more_products);
			moreProductsBtn.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, com.nordenia.stencil.lib.R.drawable.sort_arrow_up, 0);

			moreProductsList.startAnimation(slideOut);
		}else{
			totalsBtn.setVisibility(Button.INVISIBLE);
			moreProductsBtn.setText(R.string.enroll_totals_close);
			moreProductsBtn.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, com.nordenia.stencil.lib.R.drawable.sort_arrow_down, 0);
			moreProductsList.startAnimation(slideIn);
		}
			
	}

	/**
	 * Opens the totals panel only when both the product list and the panel are hidden; otherwise
	 * nothing happens, and closing goes through the panel's close button.
	 */
	protected void onAllButtonClick() {
		if (moreProductsList.getVisibility() == View.GONE) {
			if (mTotalsView.getVisibility() == View.GONE) {
				currentAnimationView = mTotalsView;
				mTotalsView.startAnimation(slideIn);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// The loader must be a ProductCursorLoader, which supplies the cursor together with cached
		// products, featured products and totals.
		ProductCursorLoader localProductCursorLoader = (ProductCursorLoader) loader;
		mProductsAdapter.swapCursor(data, localProductCursorLoader.getOrderItems());
		mItemsAdapter.setProducts(localProductCursorLoader.getFeaturedProducts());
		// The loader's Totals replaces the current one and is then recalculated with the
		// quantities now in both adapters.
		mTotals = localProductCursorLoader.getTotals();
		calculateTotals();
		mTotalsView.setTotals(mTotals);
		int total = mProductsAdapter.getCount();
		// The waiting text is hidden only once at least one product row exists; with an empty
		// cursor it stays shown.
		if(total > 0)
			waitText.setVisibility(View.INVISIBLE);
	
		Log.v("onViewCreated", "pager.getWidth() " + pager.getWidth());
		
		// Integer division of the pager width: a width of 1050 gives (1050+30)/12 = 90 px, and a
		// pager not yet laid out (width 0) gives 30/12 = 2 px.
		int margin = (pager.getWidth() + 30) / 12;
		Log.v("onViewCreated", "margin " + margin);	
		pager.setPageMargin(margin); 
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The single-argument swap drops only the cursor; the adapter's product cache and
		// quantities stay.
		mProductsAdapter.swapCursor(null);
	}
	
	/**
	 * returns current order items.
	 */
	protected List<OrderItem> getOrderItems() {
		// Turns each product with a positive quantity from getOrderProducts into an OrderItem.
		List<OrderItem> items = new ArrayList<OrderItem>();
		List<Product> products = getOrderProducts();
		for (Product product : products) 
			if (product.Qty > 0)
				items.add(product.createOrderItem());
		return items;
	}

	/**
	 * returns current order products.
	 */
	protected List<Product> getOrderProducts() {
		List<Product> items = new ArrayList<Product>();
		List<Product> products = new ArrayList<Product>();
		// List products come first, then featured products from the pager adapter; only those with
		// Qty above zero are kept.
		products.addAll(mProductsAdapter.getItems());
		products.addAll(mItemsAdapter.getItems());
		for (Product product : products) 
			if (product.Qty > 0)
				items.add(product);
		return items;
	}

}
