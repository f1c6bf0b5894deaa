/*
 * Shows a searchable product list for building an order and keeps a running totals card in sync
 * with the quantities held by the adapter. A cursor loader queries the products priced for the
 * "MemberType" argument, and each change to the search text restarts it with an added name or SKU
 * filter. onLoadFinished swaps the cursor and the loader's order items into the adapter. Each
 * adapter change triggers an observer that recomputes the totals, pushes them into the TotalsView
 * and blocks drawer navigation once the subtotal is positive. The action bar's next button merges
 * the order items and totals into the navigation manager's JSON and opens the following fragment,
 * but only when the subtotal is above zero.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.shaklee.ui.myorder.adapters.ProductsAdapter;
import com.nordenia.networkbuilder.shaklee.ui.myorder.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.shaklee.ui.widget.TotalsView;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsFragment extends BaseFragment implements
    View.OnClickListener,
    LoaderManager.LoaderCallbacks<Cursor>,SearchView.OnQueryTextListener {

  @Inject
  private DrawerItemClickListener mDrawerItemClickListener;

  protected Button totalsBtn;
  protected ProductsAdapter mProductsAdapter;
  protected ListView productsList;
  protected TotalsView mTotalsView;
  protected Totals mTotals=new Totals();
  private Animation slideIn;
  private SearchView searchView;

  /**
   * Runs on every adapter data change and is also called directly when the totals card starts
   * sliding in. Any NullPointerException raised inside is caught and ignored, so the update simply
   * stops at that point.
   */
  private DataSetObserver mDataSetObserver=new DataSetObserver() {
    public void onChanged() {
      try{
        calculateTotals();
        mTotalsView.setTotals(mTotals);
        // Drawer navigation is switched off only when it is currently allowed and the subtotal is
        // positive. Nothing in this observer switches it back on.
        if(mTotals.subtotal>0 && mDrawerItemClickListener.isNavigationAllowed()){
          mDrawerItemClickListener.setNavigationAllowed(false);
        }
      } catch(NullPointerException e){
        
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,     Bundle savedInstanceState) { 
    
    return inflater.inflate(R.layout.networkbuilder__fragment_myorder_products, container, false); 
  }

  public void onViewCreated(View view, Bundle savedInstanceState) { 
    super.onViewCreated(view, savedInstanceState); 

    MyOrderNavegationManager enm=new MyOrderNavegationManager(getActivity());
    
    // Falls back to the fixed products title when the navigation manager has no title for this
    // fragment.
    String title= enm.getFragmentTitle(this);
    if(title==null)
      title=getString(R.string.myorder_title_products);
    
    ActionBarCustomizationUtil.makeActionBar(title,getString(R.string.stencil__next),new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        moveToNextFragment();
      }
    },getActivity());

    totalsBtn=(Button)view.findViewById(R.id.networkbuilder__myorder_totals_button);
    totalsBtn.setOnClickListener(this);

    productsList=(ListView)view.findViewById(R.id.networkbuilder__myorder_products_list);

    // The adapter starts with no cursor; rows arrive later through onLoadFinished. The observer is
    // registered here, before any data is loaded, so the first swapCursor already updates the
    // totals.
    mProductsAdapter = new ProductsAdapter(getActivity(),null,0);
    mProductsAdapter.registerDataSetObserver(mDataSetObserver);
    productsList.setAdapter(mProductsAdapter);

    mTotalsView=(TotalsView)view.findViewById(R.id.networkbuilder__TotalsView);
    
    searchView=(SearchView)view.findViewById(R.id.networkbuilder__myorder_searchview);
    
    //change text color in search view
    int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
    TextView textView = (TextView) searchView.findViewById(id);
    textView.setTextColor(Color.WHITE);
    
    //open search view on icon click
    id = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
    View searchButton = searchView.findViewById(id);
    searchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          searchView.setIconified(false);
            
        }
    });
    
    searchView.setOnQueryTextListener(this);
    
    
    //totals card view
    slideIn=AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_in_up);
    slideIn.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        mTotalsView.setVisibility(View.VISIBLE);
        mDataSetObserver.onChanged();
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    // The card is set to GONE only when the slide-out ends, so the animation can play while the
    // card is still visible.
    final Animation slideOut=AnimationUtils.loadAnimation(getActivity(), com.nordenia.stencil.lib.R.animator.slide_out_down);
    slideOut.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mTotalsView.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    Button closeBtn=(Button)mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
    closeBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mTotalsView.startAnimation(slideOut);
      }
    });
  }

  @Override
  public void onDestroyView() {
    // Detaches the observer before the view goes away, so later adapter changes no longer touch
    // mTotalsView.
    mProductsAdapter.unregisterDataSetObserver(mDataSetObserver);
    super.onDestroyView();
  }
  
  @Override
  public void onClick(View v) {
    // Only the totals button is handled; any other view using this listener is ignored.
    if(v==totalsBtn){
      onAllButtonClick();
    }
  }

  /**
   * Recomputes the totals first, so the subtotal check sees the current quantities. With a zero
   * subtotal nothing happens. Reflection and JSON exceptions from the navigation manager are only
   * printed, and the screen stays where it is.
   */
  public void moveToNextFragment(){
    try {
      calculateTotals();
      if(mTotals.subtotal>0){
        MyOrderNavegationManager enm=new MyOrderNavegationManager(getActivity());
        enm.setJsonData(toJson());
        Fragment fragment=enm.next(this);
        // The "MemberType" argument is passed on, so the next fragment gets the same price-list
        // key.
        String memberType= getArguments().getString("MemberType");
        Bundle extra=new Bundle();
        extra.putString("MemberType", memberType);
        fragment.setArguments(extra);
        ((MainActivity)getActivity()).addFragment(fragment);
      }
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
   * A tap while the card is already visible does nothing, which avoids restarting the slide-in.
   */
  protected void onAllButtonClick(){
    if(mTotalsView.getVisibility()==View.GONE){
      mTotalsView.startAnimation(slideIn);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // The cast relies on onCreateLoader always returning a ProductCursorLoader. Its order items
    // are handed to the adapter together with the new cursor.
    final ProductCursorLoader localProductCursorLoader=(ProductCursorLoader)loader;
    mProductsAdapter.swapCursor(data,localProductCursorLoader.getOrderItems());
    int count=mProductsAdapter.getCount();
    // For example, a search that matches no product leaves zero rows and shows this toast.
    if(count==0)
      Toast.makeText(getActivity(), getString(R.string.stencil__order_no_matches), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // A null cursor makes the adapter release the rows from the reset loader.
    mProductsAdapter.swapCursor(null);
  }
  
  /**
   * Holds the current search text; null means no name or SKU filter. Set by onQueryTextChange.
   */
  private String cursorFilter;
  
  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    String memberType= getArguments().getString("MemberType");

    // The member type string selects which price list the products are joined against.
    String selection ="products.custom1 like 'o::%' AND prices_lists.priceList = '" + memberType + "' AND products.custom5 = 'Promoter'";

    // For example, the text Bob's becomes Bob''s, which adds AND (products.name like '%Bob''s%' OR
    // products.sku like '%Bob''s%'). A product matching either column is kept.
    if (cursorFilter != null) {
      // escape quotes so the search text stays inside the SQL literal
      String escapedFilter = cursorFilter.replace("'", "''");
      selection += " AND (" 
          + "products.name" + " like '%"+escapedFilter+"%' OR "
          + "products.sku" + " like '%"+escapedFilter+"%'"+")";
    }

    StencilContentUri scuri=new StencilContentUri(getActivity());
    return new ProductCursorLoader(getActivity(), scuri.getProductPriceUri(),Product.ProductsQuery.PROJECTION,selection,null,"products.custom4 ASC");
  }

  /**
   * Builds order lines only for products with a quantity above zero. With two products at
   * quantities 2 and 0, only one item is returned.
   */
  protected List<OrderItem> getOrderItems() {
    List<OrderItem> items = new ArrayList<OrderItem>();

    List<Product> products = getOrderProducts();
    for (Product oe : products) {
      if (oe.Qty > 0) {
        items.add(oe.createOrderItem());
      }
    }

    return items;
  }
  
  protected List<Product> getOrderProducts() {
    // Copies the adapter's items, so callers iterate over a snapshot rather than the adapter's own
    // list.
    List<Product> items = new ArrayList<Product>(mProductsAdapter.getItems());
    return items;
  }

  /**
   * The four running sums are reset before the loop, so repeated calls do not accumulate. For
   * example, price 10.0 with quantity 3 plus price 5.0 with quantity 2 gives an initial subtotal
   * of 40.0. mTotals.calculate() runs afterwards, and callers then read mTotals.subtotal.
   */
  public void calculateTotals(){
    mTotals.initialOrderTotalAmount=0.0;
    mTotals.initialOrderSubtotalAmount=0.0;
    mTotals.initialOrderTotalPV=0;
    mTotals.initialOrderTotalUV=0;
                
    List<Product> products=getOrderProducts();
    for(Product product :products){        
      mTotals.initialOrderSubtotalAmount +=product.Price*product.Qty;

      mTotals.initialOrderTotalPV += product.PV*product.Qty;
      mTotals.initialOrderTotalUV += product.UV*product.Qty;
    }        

    mTotals.calculate();
  }
  
  /**
   * Reads the stored order JSON, replaces its order items with the current ones and adds the
   * totals under "TOTALS". If a JSONException occurs, the stored string is returned unchanged.
   */
  public String toJson(){
    MyOrderNavegationManager enm=new MyOrderNavegationManager(getActivity());
    String jsonData=enm.getJsonData();
    try {
      SubmitOrder soRead = gson.fromJson(jsonData, SubmitOrder.class);
      Order or=soRead.getOrder();
      //in case order is null
      if(or==null){
        or=new Order();
      }
      
      or.setOrderItems(getOrderItems());
      soRead.setOrder(or);
      JSONObject jsonObj = new JSONObject(gson.toJson(soRead));
      
      String totals = gson.toJson(mTotals);
      JSONObject totalsObj=new JSONObject(totals);
      
      jsonObj.put("TOTALS", totalsObj);
      jsonData=jsonObj.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonData;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // restartLoader, not initLoader, forces a fresh query with the current filter. Id 201 is the
    // same one used by onQueryTextChange, so both calls replace a single loader.
    getLoaderManager().restartLoader(201, null, this);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Filtering already happens on every text change, so a submit only hides the keyboard.
    // Returning true marks the event as handled.
    hideKeyboard();
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Update the search filter and restart the loader to do a new query
    // with this filter.
    cursorFilter = !TextUtils.isEmpty(newText) ? newText : null;
    // Each keystroke restarts the query. Clearing the text sets the filter to null, which brings
    // back the full product list.
    getLoaderManager().restartLoader(201, null, this);
    return true;
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // The search view's window token identifies which window's soft keyboard to hide.
    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
  }

}
