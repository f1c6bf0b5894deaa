/*
 * Lets the user email a saved cart: the form is prefilled from the current profile, and Send hands
 * the cart to a background task. The task reads the cart named by the fragment arguments and its
 * items from the content provider and builds the mail from the form and profile. It then calls
 * dynamicCatalogService.sendCartInfo. On success the cart row is marked synchronized and a success
 * dialog appears; on a LeapException an error dialog appears instead. cartId and fromCatalogs are
 * set in onViewCreated and must be present before Send is pressed, since getCarts and
 * updateCartSincronized filter on cartId.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Fragmento para presentar el envio del carrito en Catalogos
 *
 */
public class SendCartFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String TAG = SendCartFragment.class.getName();
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private DynamicCatalogService dynamicCatalogService;
	
	@Inject
	private AuthenticatorService authenticatorService;
	
	/**
	 * Used only to log errors that LeapErrorUtil reports as coming from LeapCentral, after a
	 * failed send.
	 */
	@Inject
	private TTAHelper ttaService;
	
	//Valores para el fragmento
	public static final String EXTRA_CART_ID = "cartId";
	
    /**
     * Stays null if getCurrentProfile throws; getEMail checks for null before copying profile
     * data.
     */
    private ProfileVO profile;
    private EditText nameEdit, emailEdit, noteEdit;
    private Button cancel, send;
    /**
     * Read from EXTRA_CART_ID; it is the selection argument for both the cart query and the
     * synchronized-flag update, and stays null when no arguments were given.
     */
    private String cartId;
    /**
     * Read with the key "fromCatalogs", so it is false when that key is absent; it is passed
     * through unchanged to sendCartInfo.
     */
    private boolean fromCatalogs;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.stencil__activity_sendlisthopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEdit = (EditText) view.findViewById(R.id.stencil__sendlistshoppingcart_name);
        emailEdit = (EditText) view.findViewById(R.id.stencil__sendlistshoppingcart_email);
        noteEdit  = (EditText) view.findViewById(R.id.stencil__sendlistshoppingcart_note);
        cancel = (Button) view.findViewById(R.id.stencil__sendlistshoppingcart_cancel_button);
        cancel.setOnClickListener(this);
        send = (Button) view.findViewById(R.id.stencil__sendlistshoppingcart_send_button);
        send.setOnClickListener(this);
        
        // If loading the profile fails, the stack trace is printed and both fields stay empty for
        // the user to fill in.
        try {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            nameEdit.setText(profile.getFirstName() + " " + profile.getLastName());
            emailEdit.setText(profile.getEmail());

        } catch (LeapException e) {
			e.printStackTrace();
		}
        
		// Arguments are read after the views are wired, but before any click can start the send
		// task.
		Bundle args = getArguments();
		if (args != null) {
			//El carro actual
			cartId = args.getString(EXTRA_CART_ID);
			fromCatalogs = args.getBoolean("fromCatalogs");
		}     
    }
    
	@Override
	public void onClick(android.view.View v) {
		// Compares by identity against the button references stored in onViewCreated.
		if(v == cancel) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Popping the back stack closes this form without sending anything.
			fm.popBackStack();
		} else
		//Enviar la lista
		if(v == send) {
			// When the expiration check returns true, nothing is sent; the purchase notification
			// is shown instead.
			if (authenticatorService.validatePurchaseExpiration()){
				BaseFragmentActivity.notifyPurchase();
			} else {
			    // A new task is built on every click because an AsyncTask instance can execute
			    // only once.
			    new SendListTask().execute();
			}
		}
	}
	
	/*
	 * Obtener el current cart
	 */
    private List<Cart> getCarts() {
        // Called from doInBackground, so both queries run off the UI thread.
        StencilContentUri dynamicContentUri = new StencilContentUri(getActivity());

        //Preparar el query
        final String where = "cart_id=?";
        final String sortOrder = null;
        // Usually yields at most one cart, but every matching row is turned into a Cart with its
        // own items.
        final Cursor cursor = getActivity().getContentResolver().query(dynamicContentUri.getCartsUri(), CartsQuery.PROJECTION, 
        															   where, new String[]{cartId}, sortOrder);
        List<Cart> carts = new ArrayList<Cart>();
        //Obtener todos los carrito añadidos
        while (cursor.moveToNext()) {
        	Cart cart = new Cart();
        	// CARTID is index 1 (carts.cart_id), not _id, so the item query below matches on the
        	// same cart_id key. For example, cartId "42" gives cart.id 42, and the item query then
        	// uses "42".
        	cart.id = cursor.getLong(CartsQuery.CARTID);
        	cart.creationDate = cursor.getLong(CartsQuery.DATETIME);
        	cart.name = cursor.getString(CartsQuery.NAME);
        	cart.buyerType = cursor.getString(CartsQuery.BUYERTYPE);
        	
            //Preparar el query
            final String whereCartItems = "cart_id=?";
            // One item query is made per cart row, filtered by that cart's id.
            final Cursor cartItemCursor = getActivity().getContentResolver()
            										   .query(dynamicContentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, 
            											   																				 whereCartItems, 
            											   																				 new String[]{String.valueOf(cart.id)}, 
            											   																				 sortOrder);
            List<CartItem> cartItems = new ArrayList<CartItem>();
            //Obtener todos los productos del carrito
            while(cartItemCursor.moveToNext()) {
            	CartItem cartItem = new CartItem();
            	cartItem.catalogId = cartItemCursor.getString(CartItemsQuery.CATALOGID);
            	cartItem.catalogPage = cartItemCursor.getString(CartItemsQuery.CATALOGPAGE);
            	cartItem.description = cartItemCursor.getString(CartItemsQuery.DESCRIPTION);
            	cartItem.quantity = cartItemCursor.getInt(CartItemsQuery.QUANTITY);
            	cartItem.sku = cartItemCursor.getString(CartItemsQuery.SKU);
            	// The unit price is kept as a string, exactly as stored in the unit_price column.
            	cartItem.basePrice = cartItemCursor.getString(CartItemsQuery.UNITPRICE);
            	// Index 7 maps to cart_items.uom in the projection.
            	cartItem.uom = cartItemCursor.getString(CartItemsQuery.OUM);
            	
            	cartItems.add(cartItem);
            }
            
            cart.items = cartItems;
        	carts.add(cart);
        	
            if(cartItemCursor != null){
                cartItemCursor.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }        
        
        // Returns an empty list when no cart row matches cartId.
        return carts;
    }
    
    /*
     * Obtener la información del mail
     */
    private EMail getEMail() {
    	EMail email = new EMail();
    	// Field values are read when the task runs, so edits made before Send is pressed are what
    	// get mailed.
    	email.destination = emailEdit.getText().toString();
    	email.name = nameEdit.getText().toString();
    	email.notes = noteEdit.getText().toString();
        // Without a profile, the prof* fields keep their defaults and only the typed values are
        // sent.
        if (profile != null) {
            email.profFirstName = profile.getFirstName();
            email.profLastName = profile.getLastName();
            email.profEmail = profile.getEmail();
        }
    	return email;
    }  
    
    /*
     * Actualiza el carrito a estado sincronizado
     */
    private void updateCartSincronized() {
        final StencilContentUri dynamicContentUri = new StencilContentUri(getActivity());
        
        ContentValues values = new ContentValues();
        // Key spelled as the provider's column name; 1 marks the cart as already sent.
        values.put("sincronized", 1);
        
        //Preparar el query
        final String whereCartId = "cart_id=?";
        // Runs on the UI thread from onPostExecute, and only after a send that raised no
        // LeapException.
        getActivity().getContentResolver()
        			 .update(dynamicContentUri.getCartsUri(), values, whereCartId, new String[] {cartId});
    }
    
    /*
     * Mostrar el error
     */
    private void showError(String error) {
        //Mostrar el error en el dialog
        DialogFragment alertDialog = MyAlertDialogFragment.newInstance(
                0,
                getString(R.string.stencil__dialog_Error),
                error,
                getString(android.R.string.ok),
                null);
        // Uses the BaseFragment helper so the dialog appears above the current screen.
        showDialogOnTop(alertDialog);    	
    }
    
    /**
     * The index constants must stay equal to each column's position in PROJECTION; getCarts reads
     * by these indices.
     */
    private interface CartsQuery {
        final String[] PROJECTION = {
        		"carts._id",
        		"carts.cart_id",
        		"carts.creation_date",
        		"carts.name",
        		"carts.buyerType",
        };

        int ID = 0;
        int CARTID = 1;
        int DATETIME = 2;
        int NAME = 3;
        int BUYERTYPE = 4;
    }
    
    /**
     * Same rule: QUANTITY (4) to OUM (7) must follow the order of the PROJECTION entries.
     */
    private interface CartItemsQuery {
        final String[] PROJECTION = {
        		"cart_items._id",
        		"cart_items.catalog_id",
        		"cart_items.catalog_page",
        		"cart_items.description",
        		"cart_items.quantity",
        		"cart_items.sku",
        		"cart_items.unit_price",
        		"cart_items.uom"
        };

        int ID = 0;
        int CATALOGID = 1;
        int CATALOGPAGE = 2;
        int DESCRIPTION = 3;
        int QUANTITY = 4;
        int SKU = 5;
        int UNITPRICE = 6;
        int OUM = 7;
    }    
    
	/*
	 * Tarea asincronica para enviar el carrito
	 */
    private class SendListTask extends AsyncTask<Void, Void, Void> {

    	/**
    	 * Written in doInBackground and read in onPostExecute; AsyncTask orders these, so no extra
    	 * synchronization is needed.
    	 */
    	private LeapException leapException;
    	/**
    	 * Kept so onPostExecute can dismiss the same dialog it showed.
    	 */
    	private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            //Mostrar al usuario el progres dialog
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__catalog_list_send));
            // The progress dialog is shown on the UI thread before any background work starts.
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Void... args) {

        	List<Cart> carts = getCarts();
        	EMail email = getEMail();
        	try {
        		// A JSONException is only printed; leapException stays null, so onPostExecute goes
        		// down the success branch.
        		dynamicCatalogService.sendCartInfo(carts, email, fromCatalogs);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (LeapException e) {
				leapException = e;
			}
            // The outcome is carried by leapException, not by the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	//Ocultar al usuario el progres dialog
        	dismissDialogOnTop(progress);
        	
            // A null leapException means sendCartInfo returned normally or only a JSONException
            // occurred.
            if (leapException == null) {
            	//Mostrar el dialog para mostrar el success
                DialogFragment alertDialog = MyAlertDialogFragment.newInstance(
                        0,
                        getString(R.string.stencil__catalog_list_send_title),
                        getString(R.string.stencil__catalog_list_send_successful),
                        getString(android.R.string.ok),
                        null);
                // The cart is marked synchronized before the success dialog is shown.
                updateCartSincronized();
                showDialogOnTop(alertDialog);
            } else {
            	String errorMessage = leapException.getDescription();
                // The server description is replaced by a localized LeapCentral message only when
                // the domain is "LeapMobileLibrary" and the error is flagged as from LeapCentral.
                if(leapException.getDomain().equals("LeapMobileLibrary") && LeapErrorUtil.isErrorFromLeapCentral(leapException)) {
                     errorMessage = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), leapException);
                }
            	showError(errorMessage);
            	// Logging depends only on the LeapCentral check, not on the domain, and it always
            	// sends the raw description rather than the localized text.
            	if (LeapErrorUtil.isErrorFromLeapCentral(leapException))
            		//LeapCentral error
            		ttaService.sendLog("Error", leapException.getDescription(), "", "", "", "");
            }
        }
    };    
    
    
}
