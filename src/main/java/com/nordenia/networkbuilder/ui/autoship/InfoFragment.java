/*
 * Shows and edits the shipping step of an autoship order: address fields, a state dropdown, a
 * shipping-method dropdown and a sliding totals panel. The step's data is one JSON string held by
 * AutoshipNavegationManager. onResume reads that string to fill the form, and asks the messaging
 * service for the member's existing autoship order when the string holds none. onPause writes the
 * form back into the string through toJson. The Next button sends the address to a VerifyAddress
 * message in the background and moves to the following fragment unless a returned entry is marked
 * Invalid. The state and method lists are loaded from settings in onViewCreated, before any
 * filling maps stored ids to dropdown positions.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.entity.AutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.AutoshipAddress;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.shaklee.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the shipping step; gson, showDialogOnTop and dismissDialogOnTop used below are
 * inherited from BaseFragment.
 */
public class InfoFragment extends BaseFragment {
    @Inject private MobileLibraryManager mobileLibraryManager;
    @Inject private CommonsService commonModuleManager;
    @Inject private MessagingModuleManager messagingModuleManager;


    /**
     * Shipping-method dropdown; its getOption value indexes shippingMethods and is -1 when nothing
     * is picked.
     */
    private PopupEditAdapter shippingMethodPopupEditText;
    private PopupEditText shippingAddress1PopupEditText;
    private PopupEditText shippingAddress2PopupEditText;
    private PopupEditText shippingCityPopupEditText;
    /**
     * State dropdown; its getOption value indexes states and is -1 when nothing is picked, which
     * getShippingAddress turns into CA.
     */
    private PopupEditAdapter shippingStatePopupEditText;
    private PopupEditText shippingZipCodePopupEditText;
    /**
     * Filled by loadSettingsData in settings order, so a list index equals the dropdown option
     * that getStatePosFromId and getShippingAddress rely on.
     */
    private ArrayList<State> states;
    /**
     * Parallel to the method dropdown the same way; stays empty when settings carry no
     * ShippingMethods_en value.
     */
    private ArrayList<ShippingMethod> shippingMethods;
    private ArrayAdapter<State> adapterStates;
    private ArrayAdapter<ShippingMethod> adapterShippingMethods;

    /**
     * Sliding totals panel, shown and hidden only through the two animations built in
     * onViewCreated.
     */
    protected TotalsView mTotalsView;

    /**
     * en este objeto se aloja los totales relacionados con el autoship
     */
    protected Totals mTotals = new Totals();

    /**
     * Member corporate ID from getCurrentMemberId, empty when no subscribed account matches;
     * looked up again before each use in toJson and searchAutoshipOrder.
     */
    private String corporateID;



    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.networkbuilder__fragment_autoship_shippig_information, pContainer, false);

    }

    @Override
    public void onViewCreated(final View pView, final Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        // Next starts address validation on the current form values; the move to the next step
        // happens later, in ValidateAddressTask.onPostExecute, and only if validation passes.
        ActionBarCustomizationUtil.makeActionBar(title, "Next", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new ValidateAddressTask().execute(getShippingAddress());
            }
        }, getActivity());


        // A true TO_NB flag is consumed here: the flag is set back to false and its TO_NB_DATA
        // payload reset to an empty object, so it acts only once per setting.
        boolean fromNbCheckin = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean("TO_NB", false);
        if (fromNbCheckin) {
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", "{}").commit();
        }

        shippingMethodPopupEditText = (PopupEditAdapter) pView.findViewById(R.id.networkbuilder__autoship_personal_shipping_method);
        shippingAddress1PopupEditText = (PopupEditText) pView.findViewById(R.id.networkbuilder__autoship_shipping_adderss1);
        shippingAddress2PopupEditText = (PopupEditText) pView.findViewById(R.id.networkbuilder__autoship_shipping_adderss2);
        shippingCityPopupEditText = (PopupEditText) pView.findViewById(R.id.networkbuilder__autoship_shipping_city);
        shippingStatePopupEditText = (PopupEditAdapter) pView.findViewById(R.id.networkbuilder__autoship_shipping_state);
        shippingZipCodePopupEditText = (PopupEditText) pView.findViewById(R.id.networkbuilder__autoship_shipping_zip);

        final Resources res = getResources();

        // Address2 gets no validator, so it is the only optional field of the form.
        shippingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));

        shippingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));

        shippingZipCodePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
        shippingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
        shippingMethodPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_shipping_method_required));
        // Must run before onResume, whose fillData maps stored state and method ids to positions
        // in the lists built here.
        loadSettingsData();

        mTotalsView = (TotalsView) pView.findViewById(R.id.networkbuilder__TotalsView);
        // Slide-in makes the panel visible at animation start so it is seen while moving in;
        // slide-out hides it only at the end so it stays on screen while sliding away.
        final Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }
        });

        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                mTotalsView.setVisibility(View.GONE);
            }
        });

        // The close button sits inside the totals panel itself, while the totals button below sits
        // on the form.
        final Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mTotalsView.startAnimation(slideOut);
            }
        });

        final Button totalsBtn = (Button) pView.findViewById(R.id.networkbuilder__autoship_totals_button);
        totalsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTotalsView.startAnimation(slideIn);
            }
        });

    }

    /**
     * Picks the form's source in priority order: a saved PLACE_AUTOSHIP_TAG order, then a stored
     * AUTOSHIP_ORDERS_TAG server response, otherwise a fresh server lookup. TOTALS is read on
     * every resume, whichever branch filled the form.
     */
    @Override
    public void onResume() {
        super.onResume();
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        String jsonData = enm.getJsonData();
        try{
            JSONObject jsonObj = new JSONObject(jsonData);
            if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
                JSONObject order = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder");
                fillData(order);
            } else if (jsonObj.has("AUTOSHIP_ORDERS_TAG")) {
                //la información de autoship ya existe entonces lo usamos para llenar los campos del paso del envío

                fillDataWithResponse(jsonObj.getJSONObject("AUTOSHIP_ORDERS_TAG").toString());

            } else {
                // The reply arrives asynchronously; GetAutoOrderTask fills the form and stores the
                // order, so later resumes take the first branch instead of asking again.
                new GetAutoOrderTask().execute();
            }

            if (jsonObj.has("TOTALS")) {
                Totals mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
                mTotalsView.setTotals(mTotals);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns an NBGetAutoship response into the saved-order shape: copies ship method, address,
     * names and customer ID of the first order into a new AutoshipOrder, fills the form from it
     * and returns it wrapped as NBPlaceAutoship JSON, which GetAutoOrderTask stores under
     * PLACE_AUTOSHIP_TAG. An empty order list throws IndexOutOfBoundsException from get(0).
     */
    private JSONObject fillDataWithResponse(String pResponse) throws JSONException {

        NBGetAutoOrder orders = gson.fromJson(pResponse, NBGetAutoOrder.class);
        AutoshipOrder order = new AutoshipOrder();
        AutoOrder autoOrder = orders.getAutoOrders().get(0);
        order.setShipMethod(autoOrder.getShipMethod());
        order.setAutoshipAddress(autoOrder.getAutoshipAddress());
        order.setFirstName(autoOrder.getFirstName());
        order.setLastName(autoOrder.getLastName());
        order.setCustomerID(autoOrder.getCustomerID());

        NBPlaceAutoship autoship = new NBPlaceAutoship();
        autoship.setAutoshipOrder(order);
        fillData(order);

        return new JSONObject(gson.toJson(autoship));
    }


    /**
     * Overload for the raw AutoshipOrder object stored under PLACE_AUTOSHIP_TAG.
     */
    private void fillData(final JSONObject pStuff) throws JSONException {
        fillData(gson.fromJson(pStuff.toString(), AutoshipOrder.class));
    }

    /**
     * Text fields are always overwritten, but a dropdown changes only when its stored id is found:
     * a State of NV absent from the loaded list gives -1, and the state dropdown keeps its current
     * option.
     */
    public void fillData(AutoshipOrder autoshipOrder) {
        AutoshipAddress autoshipAddress = autoshipOrder.getAutoshipAddress();
        shippingAddress1PopupEditText.setText(autoshipAddress.Address1);
        shippingAddress2PopupEditText.setText(autoshipAddress.Address2);
        int stateId = getStatePosFromId(autoshipAddress.State);
        if (stateId >= 0) {
            shippingStatePopupEditText.setOption(stateId);
        }
        int shipMethodId = getShipMethodPosFromId(autoshipOrder.getShipMethod());
        if (shipMethodId >= 0) {
            shippingMethodPopupEditText.setOption(shipMethodId);
        }
        shippingCityPopupEditText.setText(autoshipAddress.City);
        shippingZipCodePopupEditText.setText(autoshipAddress.Zip);

    }


    /**
     * Saves the form into the shared JSON so returning to this step or moving on sees the edits; a
     * NullPointerException while building it is swallowed and nothing is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
            enm.setJsonData(toJson());
        } catch (NullPointerException e) {
        }
    }

    /**
     * Scans every setting without stopping, so if a key repeats the last value wins. States fall
     * back to the SETTINGS_STATES_DEFAULT resource; shipping methods have no fallback, so a
     * missing value leaves the method list empty and its dropdown without an adapter.
     */
    private void loadSettingsData() {

        states = new ArrayList<State>();
        shippingMethods = new ArrayList<ShippingMethod>();
        String statesValue = null;
        String shippingMethodsValue = null;

        List<Setting> settings = commonModuleManager.getSettings();

        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.getKey().equals("States_en")) {
                statesValue = setting.getValue();
            }
            if (setting.getKey().equals("ShippingMethods_en")) {
                shippingMethodsValue = setting.getValue();
            }
        }

        if (statesValue == null) {
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        try {

            // Each entry needs string fields id and description; a bad entry stops parsing there,
            // keeping the entries already added but setting no adapter.
            JSONArray statesJs = new JSONArray(statesValue);

            for (int i = 0; i < statesJs.length(); i++) {
                JSONObject stateObj = statesJs.getJSONObject(i);
                State state = new State();
                state.id = stateObj.getString("id");
                state.description = stateObj.getString("description");
                states.add(state);

            }
            // ArrayAdapter shows each State through its toString, and its positions match the
            // states list one to one.
            adapterStates = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_dropdown_item_1line, states);
            shippingStatePopupEditText.setAdapter(adapterStates);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (shippingMethodsValue != null) {
            try {

                JSONArray shippingMethodsValueJs = new JSONArray(shippingMethodsValue);

                for (int i = 0; i < shippingMethodsValueJs.length(); i++) {
                    JSONObject shippingMethodObj = shippingMethodsValueJs.getJSONObject(i);
                    ShippingMethod shippingMethod = new ShippingMethod();
                    shippingMethod.id = shippingMethodObj.getString("id");
                    shippingMethod.description = shippingMethodObj.getString("description");
                    shippingMethods.add(shippingMethod);

                }
                adapterShippingMethods = new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_dropdown_item_1line, shippingMethods);
                shippingMethodPopupEditText.setAdapter(adapterShippingMethods);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private boolean check(final boolean pTakeFocus) {
        final PopupEditText[] views = {shippingMethodPopupEditText, shippingAddress1PopupEditText, shippingCityPopupEditText, shippingStatePopupEditText, shippingZipCodePopupEditText};
        boolean valid = true;
        int i = 0;
        while ((i < views.length) && valid) {
            valid = views[i].validate();
            i++;
        }
        if (!valid) {
            if (pTakeFocus) {
                views[i - 1].requestFocus();
            }
            while (i < views.length) {
                views[i].validate();
                i++;
            }
            return valid;
        }

        return valid;
    }

    /**
     * Linear search returning the first index whose id equals stateId, or -1; a null stateId never
     * matches because equals is called on the stored id.
     */
    private int getStatePosFromId(String stateId) {
        int result = -1;
        for (int i = 0; i<states.size(); i++) {
            State state = states.get(i);
            if (state.id.equals(stateId)) {
                return i;
            }
        }
        return result;
    }
    
    /**
     * Same lookup over shippingMethods; it returns -1 whenever the list is empty because settings
     * had no methods.
     */
    private int getShipMethodPosFromId(String shipMethodId) {
        int result = -1;
        for (int i = 0; i<shippingMethods.size(); i++) {
            ShippingMethod shipMethod = shippingMethods.get(i);
            if (shipMethod.id.equals(shipMethodId)) {
                return i;
            }
        }
        return result;
    }

    /**
     * Asks the navigation manager for the fragment after this one, forwards the MemberType
     * argument to it and pushes it onto MainActivity. Any lookup or instantiation error is only
     * printed and the user stays on this step.
     */
    public void moveToNextFragment() {
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        try {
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
     * Returns the corporate ID of the first subscribed account of the current profile whose
     * account code equals the ACCOUNT_CODE resource, or an empty string when none matches or the
     * profile service throws LeapException.
     */
    private String getCurrentMemberId() {
        String memberId = "";
        try {
            ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            List<SubscribedAccount> suscribedAccountVOList = profile.getSubscribedAccounts();

            for (int index = 0; index < suscribedAccountVOList.size(); index++) {
                SubscribedAccountVO suscribedAccountVO = suscribedAccountVOList.get(index);
                if (suscribedAccountVO.getAccountCode().equals(getString(R.string.ACCOUNT_CODE))) {
                    memberId = suscribedAccountVO.getCorporateId();
                    break;
                }
            }

        } catch (LeapException e) {
        }
        return memberId;
    }

    /**
     * Reads the form into a new AutoshipAddress; Country is always USA, whatever state is picked.
     */
    protected AutoshipAddress getShippingAddress() {
        AutoshipAddress shippingAdresss = new AutoshipAddress();

        int shipStateOpt = shippingStatePopupEditText.getOption();
        shippingAdresss.Address1 = shippingAddress1PopupEditText.getText().toString();
        shippingAdresss.Address2 = shippingAddress2PopupEditText.getText().toString();
        shippingAdresss.City = shippingCityPopupEditText.getText().toString();
        // A selected option indexes states directly, so option 4 gives states.get(4).id; with
        // nothing selected the option is -1 and CA is used.
        shippingAdresss.State = shipStateOpt > -1 ? states.get(shipStateOpt).id : "CA";
        shippingAdresss.Zip = shippingZipCodePopupEditText.getText().toString();
        shippingAdresss.Country = "USA";

        return shippingAdresss;
    }

    /**
     * Merges the form into the shared JSON under PLACE_AUTOSHIP_TAG and returns the whole string,
     * leaving other keys such as TOTALS and AUTOSHIP_ORDERS_TAG as they were. When the stored
     * string can't be parsed, it is returned unchanged.
     */
    public String toJson() {
        String memberType = getArguments().getString("MemberType");
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        String jsonData1 = enm.getJsonData();

        try {
            JSONObject jsonObj = new JSONObject(jsonData1);
            corporateID = getCurrentMemberId();
            NBPlaceAutoship submitOrder = new NBPlaceAutoship();
            // An existing saved order is reused so fields this form doesn't edit, such as first
            // and last name, survive; only address, corporate ID, price type, ship method and a
            // missing customer ID are written.
            if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
                submitOrder = gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString(), NBPlaceAutoship.class);
            }


            if (submitOrder != null) {

                submitOrder.getAutoshipOrder().setAutoshipAddress(getShippingAddress());
                submitOrder.getAutoshipOrder().setCorporateID(corporateID);

                // A customer ID already on the order, such as one copied from the server order, is
                // kept; the member's own corporate ID is only the default.
                if (submitOrder.getAutoshipOrder().getCustomerID() == null) {
                    submitOrder.getAutoshipOrder().setCustomerID(corporateID);
                }

                // Price type is the MemberType argument this fragment was created with.
                submitOrder.getAutoshipOrder().setPriceType(memberType);
                try {
                    // When no method is selected, the option is -1 and this lookup throws
                    // IndexOutOfBoundsException. The order then keeps its previous
                    // ShipMethod.
                    submitOrder.getAutoshipOrder().setShipMethod(shippingMethods.get(shippingMethodPopupEditText.getOption()).id);
                } catch (IndexOutOfBoundsException e) {

                }
                jsonObj.put("PLACE_AUTOSHIP_TAG", new JSONObject(gson.toJson(submitOrder)));
                jsonData1 = jsonObj.toString();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData1;
    }

    /**
     * Fetches the member's existing autoship order by sending an NBGetAutoship message under a
     * progress dialog, then fills the form and stores the reply in the shared JSON.
     */
    private class GetAutoOrderTask extends AsyncTask<String, Void, String> {

        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return searchAutoshipOrder();
            } catch (Exception e) {
                // Any failure, including a null message result, ends in null, which onPostExecute
                // treats as nothing to fill.
                exception = e;
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(String results) {
            // isAdded skips the work when the fragment was detached while the request ran, since
            // getActivity then returns null.
            if (results != null && isAdded()) {
                AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());

                try {
                    JSONObject jsonObj = new JSONObject(enm.getJsonData());
                    JSONObject jsonResponse = new JSONObject(results);

                    // Both the derived order and the raw response are stored; onResume prefers
                    // PLACE_AUTOSHIP_TAG, so later resumes restore from the order that toJson
                    // keeps up to date.
                    jsonObj.put("PLACE_AUTOSHIP_TAG", fillDataWithResponse(results));
                    jsonObj.put("AUTOSHIP_ORDERS_TAG", jsonResponse);
                    enm.setJsonData(jsonObj.toString());
                } catch (JSONException | IndexOutOfBoundsException e) {
                    // A member with no autoship yet gets an empty list, and the form stays empty.
                    e.printStackTrace();
                }

            }
            // Dismissed on every path, including null results and a detached fragment.
            dismissDialogOnTop(progress);

        }

        /**
         * Builds the request by string concatenation as {"MemberId":"<id>"}, so an empty ID is
         * still sent; the returned message text is the raw JSON reply.
         */
        private String searchAutoshipOrder() throws JSONException, LeapException {
            // toJson looks corporateID up again, since a form filled from stored JSON never runs
            // this task.
            corporateID = getCurrentMemberId();
            String jsonRequest = "{\"MemberId\":\"" + corporateID + "\"}";

            long currentMilis = System.currentTimeMillis();
            // The modulo keeps the GUID seed within 0 to 4294967295, the unsigned 32-bit range,
            // for a non-negative clock.
            long seed = currentMilis % 4294967296L;
            String id = (new GUID(seed)).toString();

            SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
            lookupLeadsVO.setId(id);
            lookupLeadsVO.setMessageType("NBGetAutoship"); // message_type
            lookupLeadsVO.setTtl(0);
            lookupLeadsVO.setMessageEncoding("json");
            lookupLeadsVO.setContent(jsonRequest);
            lookupLeadsVO.setPostedAt(new Date());
            MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
            StagedMessageVO result = messagingService.sendMessage(lookupLeadsVO);


            String msg = result.getMessage();
            return msg;
        }
    }

    /**
     * Tarea en segundo plano para validar las direcciones relacionadas con envio y pago
     */
    private class ValidateAddressTask extends AsyncTask<AutoshipAddress, Void, JSONArray> {

        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_validationg));
            showDialogOnTop(progress);
        }

        @Override
        protected JSONArray doInBackground(AutoshipAddress... params) {
            try {

                // Shipping address include first
                String sAddress1 = params[0].Address1;
                String sZip = params[0].Zip;
                String sCity = params[0].City;
                String sState = params[0].State;

                boolean moreThanOne = params.length > 1;
                String bAddress1 = moreThanOne ? params[1].Address1 : "";
                String bZip = moreThanOne ? params[1].Zip : "";
                String bCity = moreThanOne ? params[1].City : "";
                String bState = moreThanOne ? params[1].State : "";

                JSONArray resultAddresses = validateAddress(sAddress1, sZip, sCity, sState, bAddress1, bZip, bCity, bState);


                return resultAddresses;


            } catch (LeapException e) {
                exception = e;
                e.printStackTrace();
            } catch (JSONException e) {
                exception = e;
                e.printStackTrace();
            }
            // After a LeapException or JSONException the task returns null; onPostExecute handles
            // null like an empty reply, so both flags stay true and the flow moves on.
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray resultAddresses) {
            // Progress is dismissed first so an alert can appear on top. An entry fails only when
            // ValidationStatus is exactly Invalid; a null or other status passes. For example an
            // entry with Id ShippingAddress, ErrorCode E12 and Message Bad zip shows an alert with
            // ShippingAddress and E12-Bad zip, and blocks navigation.
            dismissDialogOnTop(progress);
            boolean firstOk = true, secondOk = true;
            try {
                if (resultAddresses != null && resultAddresses.length() > 0) {

                    JSONObject firstAddressResult = resultAddresses.getJSONObject(0);
                    String firstAddressId = firstAddressResult.getString("Id");
                    boolean validationStatusIsnull = firstAddressResult.isNull("ValidationStatus");
                    boolean addressIsnull = firstAddressResult.isNull("Address");
                    JSONObject correctedAddress = null;

                    if (!addressIsnull) {
                        correctedAddress = firstAddressResult.getJSONObject("Address");
                    }


                    if (!validationStatusIsnull) {
                        String firstAddressStatus = firstAddressResult.getString("ValidationStatus");

                        if (firstAddressStatus.equals("Invalid")) {
                            firstOk = false;

                            String firstAddressErrorCode = firstAddressResult.getString("ErrorCode");
                            String firstAddressMessage = firstAddressResult.getString("Message");

                            DialogFragment dialog = MyAlertDialogFragment.newInstance(InfoFragment.this, 1, firstAddressId, firstAddressErrorCode + "-"
                                    + firstAddressMessage, getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }


                    }


                }


                // The entry at index 1 gets the same Invalid check and its own alert, so either
                // entry can block navigation.
                if (resultAddresses != null && resultAddresses.length() > 1) {
                    JSONObject secondAddressResult = resultAddresses.getJSONObject(1);
                    String secondAddressId = secondAddressResult.getString("Id");
                    boolean validationStatusIsnull = secondAddressResult.isNull("ValidationStatus");
                    boolean addressIsnull = secondAddressResult.isNull("Address");
                    JSONObject correctedAddress = null;

                    if (!addressIsnull) {
                        correctedAddress = secondAddressResult.getJSONObject("Address");
                        // Fill autoship data
                        shippingAddress1PopupEditText.setText(correctedAddress.getString("Address1"));
                        shippingZipCodePopupEditText.setText(correctedAddress.getString("Zip"));
                        shippingCityPopupEditText.setText(correctedAddress.getString("City"));
                        shippingStatePopupEditText.setText(correctedAddress.getString("State"));

                    }


                    if (!validationStatusIsnull) {
                        String secondAddressStatus = secondAddressResult.getString("ValidationStatus");


                        if (secondAddressStatus.equals("Invalid")) {
                            secondOk = false;

                            String secondAddressErrorCode = secondAddressResult.getString("ErrorCode");
                            String secondAddressMessage = secondAddressResult.getString("Message");

                            DialogFragment dialog = MyAlertDialogFragment.newInstance(InfoFragment.this, 1, secondAddressId, secondAddressErrorCode + "-"
                                    + secondAddressMessage, getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }
                    }
                }

                // Navigates only when neither entry was Invalid; a JSONException while reading an
                // entry also skips navigation.
                if (firstOk && secondOk) {
                    moveToNextFragment();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /**
         * Sends the shipping and billing addresses to the VerifyAddress service.
         *
         * @param pSAddress1
         * @param pSZip
         * @param pSCity
         * @param pSState
         * @param pBAddress1
         * @param pBZip
         * @param pBCity
         * @param pBState
         * @return the "ResultAddr" array of the response, or an empty array if it is missing
         * @throws JSONException
         * @throws LeapException
         */
        private JSONArray validateAddress(final String pSAddress1, final String pSZip, final String pSCity, final String pSState, final String pBAddress1,
                final String pBZip, final String pBCity, final String pBState) throws JSONException, LeapException {


            // Starts empty so a reply without ResultAddr yields a zero-length array, which
            // onPostExecute lets through.
            JSONArray result = new JSONArray();
            JSONArray addresses = new JSONArray();
            JSONObject addressShippingJS = new JSONObject();
            JSONObject addressBillingJS = new JSONObject();
            JSONObject objectShippingJS = new JSONObject();
            JSONObject objectBillingJS = new JSONObject();
            JSONObject addressesReq = new JSONObject();


            // The request body is {Addresses:[{Id:ShippingAddress, Address:{Address1, Zip, City,
            // State}}, {Id:BillingAddress, Address:{...}}]}; an address is left out only when its
            // Address1 is null.
            if (pSAddress1 != null) {
                addressShippingJS.put("Address1", pSAddress1);
                addressShippingJS.put("Zip", pSZip);
                addressShippingJS.put("City", pSCity);
                addressShippingJS.put("State", pSState);

                objectShippingJS.put("Id", "ShippingAddress");
                objectShippingJS.put("Address", addressShippingJS);
                addresses.put(objectShippingJS);
            }

            if (pBAddress1 != null) {
                addressBillingJS.put("Address1", pBAddress1);
                addressBillingJS.put("Zip", pBZip);
                addressBillingJS.put("City", pBCity);
                addressBillingJS.put("State", pBState);

                objectBillingJS.put("Id", "BillingAddress");
                objectBillingJS.put("Address", addressBillingJS);
                addresses.put(objectBillingJS);
            }

            addressesReq.put("Addresses", addresses);

            long currentMilis = System.currentTimeMillis();
            long seed = currentMilis % 4294967296L;
            String id = (new GUID(seed)).toString();

            SubscriberMessageVO lookupLeadsVO = new SubscriberMessageVO();
            lookupLeadsVO.setId(id);
            lookupLeadsVO.setMessageType("VerifyAddress"); // message_type
            lookupLeadsVO.setTtl(0);
            lookupLeadsVO.setMessageEncoding("json");
            lookupLeadsVO.setContent(addressesReq.toString());
            lookupLeadsVO.setPostedAt(new Date());
            MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
            StagedMessageVO messageResult = messagingService.sendMessage(lookupLeadsVO);


            String msg = messageResult.getMessage();

            // The reply must parse as a JSON object; otherwise the JSONException reaches
            // doInBackground, which returns null.
            JSONObject jsonresult = new JSONObject(msg);

            if (!jsonresult.isNull("ResultAddr")) {
                result = jsonresult.getJSONArray("ResultAddr");
            }
            return result;
        }
    }

}
