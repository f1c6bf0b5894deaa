/*
 * Keeps a local copy of the Malaysia banks feed in shared preferences by applying each batch of
 * row changes the feed library delivers. virtualTablesDidReceiveChange filters by feed id.
 * notifyChangeDataMalaysiaBanks then walks the batch in order, inserting, replacing, removing or
 * clearing entries of the banks list. Finally it writes the whole list back through SharedBanks as
 * an object with a "Banks" array. The list field persists across calls, and a local flag makes the
 * stored JSON load at most once per batch, so later rows in the batch see the edits of earlier
 * ones.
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
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.Banks;
import com.nordenia.networkbuilder.shaklee.core.feeds.entity.MalasyaBank;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BanksFeedLFDK extends LFDKListenerDelegates {

    /**
     * In-memory bank list shared by all calls. It is reassigned, not just edited, when the stored
     * JSON is loaded or action 4 clears it, so other code should not keep a reference to an old
     * list.
     */
    private List<MalasyaBank> banks;
    /**
     * Used both to open the shared preferences and to read the FEED_PREFIX string resource.
     */
    private Context context;

    /**
     * The list starts empty, so the first insert after construction loads whatever is stored
     * before adding to it.
     */
    public BanksFeedLFDK(Context context) {
        this.context = context;
        banks = new ArrayList<>();
    }

    @Override
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
        // Changes for any other feed are ignored. The id is rebuilt from the prefix resource on
        // every call.
        if (isMalaysiaBanks(feedVO.getIdFeed())) {
            // Receive feed change and parse data
            notifyChangeDataMalaysiaBanks(feedEntryVTablesVO);
        }
    }

    private void notifyChangeDataMalaysiaBanks(FeedEntryVTablesVO feedEntryVTablesVO) {

        // Table content
        TableContentVO tableContent = feedEntryVTablesVO.getTableContent();
        RowChangesVOList changesList = tableContent.getRowChanges();

        Gson gson = new Gson();
        // Set once this batch has loaded the stored list or cleared it. After that, actions 1 and
        // 2 parse "{}" instead of reloading, which keeps earlier edits from this batch from being
        // overwritten by the stored copy.
        boolean loaded = false;

        // Iterar por cada uno de las filas recibidas
        for (RowChangesVO rowChangesVO : changesList) {

            // Matching in all actions uses this feed row id, not the bank's "ID" column value.
            String rowId = rowChangesVO.getRowId();

            // A fresh object is built for every row but is only filled and used by actions 0 and
            // 1.
            MalasyaBank malasyaBank = new MalasyaBank();

            RowContentItemVOList rowContentItemVOList = rowChangesVO.getContent();

            // Action 0 inserts, 1 replaces by row id, 2 removes by row id and 4 clears the list.
            switch (rowChangesVO.getAction()) {
                case 0:
                    // Content Iterator per field

                    for (RowContentItemVO rowContentItemVO : rowContentItemVOList) {

                        String columnName = rowContentItemVO.getColumnName();

                        // Only the "ID" and "Name" columns are copied. Other columns are ignored,
                        // and a column absent from the row leaves that field unset.
                        if (columnName.equals("ID")) {
                            String id = rowContentItemVO.stringValue() ;
                            malasyaBank.setId(id);
                        }
                        else if (columnName.equals("Name")){
                            String name = rowContentItemVO.stringValue() ;
                            malasyaBank.setName(name);
                        }
                    }

                    // The stored list is loaded only while memory is empty and this batch has not
                    // yet loaded or cleared it, so changes made earlier in this batch are kept. If
                    // the stored JSON cannot be read, the new row is added to the empty list.
                    if (banks.isEmpty() && !loaded) {
                        SharedBanks sharedBank = new SharedBanks(context);
                        try {
                            JSONObject jsonObj = new JSONObject(sharedBank.getJsonBank());

                            if (jsonObj.has("Banks")) {
                                banks = gson.fromJson((jsonObj.toString()), Banks.class).getBanks();
                            }

                        } catch (Exception err) {
                            // Banks not initialized
                        }
                    }
                    // Set even when the list was already non-empty, so later updates and deletes
                    // in this batch also skip reloading.
                    loaded = true;

                    malasyaBank.setRowId(rowId);

                    // An insert whose row id is already present keeps the existing entry with its
                    // old ID and Name, so the list never gains a second entry for that row id.
                    boolean existMB = false;
                    for (int i = 0; i < banks.size(); i++) {
                        if (banks.get(i).getRowId().equals(malasyaBank.getRowId())) {
                            existMB = true;
                            break;
                        }
                    }

                    if (!existMB) {
                        banks.add(malasyaBank);
                    }

                    break;
                case 1:
                    // Content Iterator per field

                    for (RowContentItemVO rowContentItemVO : rowContentItemVOList) {

                        String columnName = rowContentItemVO.getColumnName();

                        if (columnName.equals("ID")) {
                            String id = rowContentItemVO.stringValue() ;
                            malasyaBank.setId(id);
                        }
                        else if (columnName.equals("Name")){
                            String name = rowContentItemVO.stringValue() ;
                            malasyaBank.setName(name);
                        }
                    }

                    malasyaBank.setRowId(rowId);

                    // Reloads the stored list unless this batch has already loaded or cleared it,
                    // then replaces the entry with the same row id. A row id that is not in the list
                    // is ignored rather than added.
                    SharedBanks sharedBank = new SharedBanks(context);
                    try {
                        // "{}" has no "Banks" key, so once loaded is true the in-memory list is
                        // searched as it stands.
                        JSONObject jsonObj = new JSONObject(loaded ? "{}" : sharedBank.getJsonBank());
                        loaded = true;

                        if (jsonObj.has("Banks")) {
                            banks = gson.fromJson((jsonObj.toString()), Banks.class).getBanks();
                        }

                        // The whole entry is replaced, so a column missing from this change comes
                        // out null rather than keeping its old value.
                        for (int i = 0; i < banks.size(); i++) {
                            if (banks.get(i).getRowId().equals(malasyaBank.getRowId())) {
                                banks.set(i, malasyaBank);
                                break;
                            }
                        }
                    } catch (Exception err) {
                        // Banks not initialized
                    }

                    break;
                case 2:

                    // Reloads the stored list unless this batch has already loaded or cleared it,
                    // and removes only the first bank with this row id. An unknown row id leaves the
                    // list unchanged.
                    SharedBanks sharedBank2 = new SharedBanks(context);
                    try {
                        // Same loading rule as the update case, so a delete following an insert in
                        // one batch sees that insert.
                        JSONObject jsonObj = new JSONObject(loaded ? "{}" : sharedBank2.getJsonBank());
                        loaded = true;


                        if (jsonObj.has("Banks")) {
                            banks = gson.fromJson((jsonObj.toString()), Banks.class).getBanks();
                        }

                        for (int i = 0; i < banks.size(); i++) {
                            if (rowId.equals(banks.get(i).getRowId())) {
                                banks.remove(i);
                                break;
                            }
                        }
                    } catch (Exception err) {
                        // Banks not initialized
                    }

                    break;
                case 4:
                    // The cleared list is what gets written at the end unless later rows in the
                    // batch insert into it. Setting loaded stops those rows from reloading the
                    // stored banks.
                    banks = new ArrayList<>();
                    loaded = true;
                    break;
                // Any other action value leaves the list unchanged.
                default:
            }
        }

        // Serialized with Gson and then rewrapped with org.json. For example, one bank with row id
        // r1 is stored as an object whose "Banks" key holds a one-element array.
        String result = gson.toJson(banks);

        JSONArray jsonArray = null;
        // The list is written even when the batch made no change. With an empty batch on a new
        // instance, an empty "Banks" array replaces whatever was stored.
        try {
            jsonArray = new JSONArray(result);
            JSONObject jsonObjecto = new JSONObject();
            jsonObjecto.put("Banks", jsonArray);

            SharedBanks sharedBank = new SharedBanks(context);
            // setJsonBank commits synchronously, so the next batch reads this value.
            sharedBank.setJsonBank(jsonObjecto.toString());

        } catch (JSONException e) {
            // On a JSON error the stored value stays as it was, while the in-memory list keeps
            // this batch's changes.
            e.printStackTrace();
        }
    }

    /**
     * Builds the name from the FEED_PREFIX resource plus "_MalaysiaBanks", converts it with
     * FeedUtil.name2Id and compares the result with the incoming feed id exactly.
     */
    private boolean isMalaysiaBanks(String feedId) {

        String configFeedPrefix = context.getApplicationContext().getString(R.string.FEED_PREFIX);
        String feedBankId = FeedUtil.name2Id(configFeedPrefix + "_" + "MalaysiaBanks");

        return feedId.equals(feedBankId);
    }


}
