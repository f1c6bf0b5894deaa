/*
 * Keeps a local copy of the cities feed in shared preferences by applying each batch of row
 * changes the feed library delivers. virtualTablesDidReceiveChange passes only the matching feed
 * to notifyChangeDataMalaysiaCities. That method applies inserts, replacements, removals and
 * clears to the cities list in batch order, then saves the whole list through SharedCities as an
 * object with a "Cities" array. The list field lives across calls, and a local flag ensures the
 * stored JSON is loaded at most once per batch, so each row builds on the ones before it.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds;

import android.content.Context;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.Cities;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaCity;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesFeedLFDK extends LFDKListenerDelegates {

    /**
     * In-memory city list shared by all calls. It is reassigned when the stored JSON is loaded or
     * action 4 clears it, so a reference held elsewhere can go stale.
     */
    private List<MalasyaCity> cities;
    /**
     * Needed both for the preferences wrapper and for reading the FEED_PREFIX string resource.
     */
    private Context context;

    /**
     * The empty starting list makes the first insert after construction load the stored cities
     * first.
     */
    public CitiesFeedLFDK(Context context) {
        this.context = context;
        cities = new ArrayList<>();
    }

    @Override
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
        // Rows of any other feed are ignored. The expected id is recomputed from the prefix
        // resource on every call.
        if (isMalaysiaCitiesFeed(feedVO.getIdFeed())) {
            // Receive feed change and parse data
            notifyChangeDataMalaysiaCities(feedEntryVTablesVO);
        }
    }

    private void notifyChangeDataMalaysiaCities(FeedEntryVTablesVO feedEntryVTablesVO) {

        // Table content
        TableContentVO tableContent = feedEntryVTablesVO.getTableContent();
        RowChangesVOList changesList = tableContent.getRowChanges();

        Gson gson = new Gson();
        // Becomes true once this batch has loaded or cleared the list. From then on, actions 1 and
        // 2 parse "{}" so they edit the in-memory list instead of reloading it and discarding
        // earlier rows of the batch.
        boolean loaded = false;

        // Iterar por cada uno de las filas recibidas
        for (RowChangesVO rowChangesVO : changesList) {

            // All lookups compare this feed row id. The State_Name and City_Name values play no
            // part in matching.
            String rowId = rowChangesVO.getRowId();

            // A fresh object is built for every row, though only actions 0 and 1 fill and use it.
            MalasyaCity malasyaCity = new MalasyaCity();

            RowContentItemVOList rowContentItemVOList = rowChangesVO.getContent();

            // Action 0 inserts, 1 replaces by row id, 2 removes by row id and 4 clears the list.
            switch (rowChangesVO.getAction()) {
                case 0:
                    // Content Iterator per field

                    for (RowContentItemVO rowContentItemVO : rowContentItemVOList) {

                        String columnName = rowContentItemVO.getColumnName();

                        // Only "State_Name" and "City_Name" are copied. Other columns are skipped,
                        // and a missing column leaves that field unset.
                        if (columnName.equals("State_Name")) {
                            String stateName = rowContentItemVO.stringValue() ;
                            malasyaCity.setStateName(stateName);
                        }
                        else if (columnName.equals("City_Name")){
                            String cityName = rowContentItemVO.stringValue() ;
                            malasyaCity.setCityName(cityName);
                        }
                    }

                    // The stored list is loaded only while memory is empty and this batch has not
                    // yet loaded or cleared it, so changes made earlier in this batch are kept. If
                    // the stored JSON cannot be read, the new row is added to the empty list.
                    if (cities.isEmpty() && !loaded) {
                        SharedCities sharedCity = new SharedCities(context);
                        try {
                            JSONObject jsonObj = new JSONObject(sharedCity.getJsonCities());

                            if (jsonObj.has("Cities")) {
                                cities = gson.fromJson((jsonObj.toString()), Cities.class).getCities();
                            }

                        } catch (Exception err) {
                            // Cities not initialized
                        }
                    }
                    // Set even when the list already held cities, so updates and deletes later in
                    // this batch skip reloading too.
                    loaded = true;

                    malasyaCity.setRowId(rowId);

                    // If the row id is already listed, the insert is dropped and the old entry
                    // with its old names stays, so no row id appears twice.
                    boolean existMB = false;
                    for (int i = 0; i < cities.size(); i++) {
                        if (cities.get(i).getRowId().equals(malasyaCity.getRowId())) {
                            existMB = true;
                            break;
                        }
                    }

                    if (!existMB) {
                        cities.add(malasyaCity);
                    }

                    break;
                case 1:
                    // Content Iterator per field

                    for (RowContentItemVO rowContentItemVO : rowContentItemVOList) {

                        String columnName = rowContentItemVO.getColumnName();

                        if (columnName.equals("State_Name")) {
                            String stateName = rowContentItemVO.stringValue() ;
                            malasyaCity.setStateName(stateName);
                        }
                        else if (columnName.equals("City_Name")){
                            String cityName = rowContentItemVO.stringValue() ;
                            malasyaCity.setCityName(cityName);
                        }
                    }

                    malasyaCity.setRowId(rowId);

                    // Reloads the stored list unless this batch has already loaded or cleared it,
                    // then replaces the entry with the same row id. A row id that is not in the list
                    // is ignored rather than added.
                    SharedCities sharedCity = new SharedCities(context);
                    try {
                        // With loaded true, "{}" lacks a "Cities" key and the current list is
                        // searched unchanged.
                        JSONObject jsonObj = new JSONObject(loaded ? "{}" : sharedCity.getJsonCities());
                        loaded = true;

                        if (jsonObj.has("Cities")) {
                            cities = gson.fromJson((jsonObj.toString()), Cities.class).getCities();
                        }

                        // The entry is swapped whole, so a column missing from this change ends up
                        // null instead of keeping its earlier value.
                        for (int i = 0; i < cities.size(); i++) {
                            if (cities.get(i).getRowId().equals(malasyaCity.getRowId())) {
                                cities.set(i, malasyaCity);
                                break;
                            }
                        }
                    } catch (Exception err) {
                        // Cities not initialized
                    }

                    break;
                case 2:

                    // Reloads the stored list unless this batch has already loaded or cleared it,
                    // and removes only the first city with this row id. An unknown row id leaves the
                    // list unchanged.
                    SharedCities sharedCity2 = new SharedCities(context);
                    try {
                        // Same loading rule as the update case. For example, inserting and then
                        // deleting row r1 in one batch leaves r1 out of the saved list.
                        JSONObject jsonObj = new JSONObject(loaded ? "{}" : sharedCity2.getJsonCities());
                        loaded = true;


                        if (jsonObj.has("Cities")) {
                            cities = gson.fromJson((jsonObj.toString()), Cities.class).getCities();
                        }

                        for (int i = 0; i < cities.size(); i++) {
                            if (rowId.equals(cities.get(i).getRowId())) {
                                cities.remove(i);
                                break;
                            }
                        }
                    } catch (Exception err) {
                        // Cities not initialized
                    }

                    break;
                case 4:
                    // Later inserts in the same batch add to this empty list, and setting loaded
                    // keeps them from pulling the stored cities back in.
                    cities = new ArrayList<>();
                    loaded = true;
                    break;
                // Unlisted action values leave the list as it is.
                default:
            }
        }

        // Gson produces the array text, and org.json then wraps it under "Cities". For example,
        // two cities are stored as an object whose "Cities" key holds a two-element array.
        String result = gson.toJson(cities);

        JSONArray jsonArray = null;
        // The write happens even for a batch with no changes. On a new instance that replaces the
        // stored data with an empty "Cities" array.
        try {
            jsonArray = new JSONArray(result);
            JSONObject jsonObjecto = new JSONObject();
            jsonObjecto.put("Cities", jsonArray);

            SharedCities sharedCity = new SharedCities(context);
            // setJsonCities commits synchronously, so the next batch loads this value.
            sharedCity.setJsonCities(jsonObjecto.toString());

        } catch (JSONException e) {
            // On a JSON error the preferences keep their previous value, and only memory reflects
            // this batch.
            e.printStackTrace();
        }
    }

    /**
     * Joins the FEED_PREFIX resource with "_Cities", passes the name through FeedUtil.name2Id and
     * tests for exact equality with the incoming feed id.
     */
    private boolean isMalaysiaCitiesFeed(String feedId) {

        String configFeedPrefix = context.getApplicationContext().getString(R.string.FEED_PREFIX);
        String feedCityId = FeedUtil.name2Id(configFeedPrefix + "_" + "Cities");

        return feedId.equals(feedCityId);
    }


}
