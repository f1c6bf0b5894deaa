/*
 * Builds the JSON argument string for a report request. The account code is read from the
 * configuration once, when the object is built. On each request it is matched against the current
 * profile's subscribed accounts to find the corporate id, which goes into the JSON with the report
 * id.
 */
package com.nordenia.stencil.lib.ui.util;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.stencil.lib.core.configuration.StencilConfiguration;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ReportUtils.class);

    /**
     * Services id
     */
    public static final String SERVICE_ID = "Close2ReportProd";

    /**
     * Report ids
     */
    public static final String[] REPORTS_ID = {"qr01", "qr02", "qr03", "qr04", "qr05", "qr06"};

    private MobileLibraryManager mobileLibraryManager;

    private static final String CONFIG_ACCOUNTCODE = "accountcode";
    /**
     * Read once from the "accountcode" configuration key; later configuration changes are not seen
     * by this instance.
     */
    private final String accountCode;

    public ReportUtils(MobileLibraryManager mobileLibraryManager, StencilConfiguration configuration) {
        this.mobileLibraryManager = mobileLibraryManager;
        this.accountCode = configuration.get(CONFIG_ACCOUNTCODE);
    }

    /**
     * Returns a JSON object string with "DistId" and "Service" keys, or null if building it
     * throws; serviceId does not affect the result.
     */
    public String request(String serviceId, String reportId) {
        String jsonData = null;
        try {
            // Stays empty when no subscribed account matches the configured code or the profile
            // lookup fails.
            String corporateId = "";
            try {
                //Get all SubscribedAccountVO
                List<SubscribedAccount> accounts = mobileLibraryManager.getProfileService().getCurrentProfile().getSubscribedAccounts();
                //corporateId is found  by accountcode
                for (int i = 0; i < accounts.size(); i++) {
                    SubscribedAccountVO account = accounts.get(i);
                    // The loop does not stop at a match, so if several accounts share the code,
                    // the last one's corporate id is used.
                    if (accountCode.equals(account.getAccountCode())) {
                        corporateId = account.getCorporateId();
                    }
                }
            } catch (LeapException e) {
                // A profile lookup failure is only logged, and the request still goes ahead with
                // an empty DistId.
                LOG.error("Error getting corporateId", e);
            }
            JSONObject jsonArgs = new JSONObject();
            jsonArgs.put("DistId", corporateId);
            jsonArgs.put("Service", reportId);
            // For example, with no matching account and report "qr01", this is
            // {"DistId":"","Service":"qr01"}.
            jsonData = jsonArgs.toString();

        } catch (Exception e) {
            LOG.error("Error generatin jsonContent", e);
        }

        return jsonData;
    }

}
