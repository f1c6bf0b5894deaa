/*
 * Turns each sendLog call into a use report and registers it with the clickthrough service.
 * Besides the view, action, element and navigation fields, each report gets action parameters
 * holding the local time, the time-zone offset and up to three optional segments: contentGroup,
 * serviceLevel and memberType. Each segment value comes from a JSON setting whose keys are
 * clearance realms, filtered to the realms the authenticator currently reports. Each value is
 * computed on the first sendLog call that finds it null and is then kept in a static field shared
 * by every instance. A LeapException on the reporting path is logged, not thrown.
 */
package com.nordenia.stencil.lib.core.director;

import android.text.format.DateFormat;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TTAHelperImp implements TTAHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(TTAHelperImp.class);

    /**
     * An empty string is cached as well, so a segment that was empty once stays omitted, and later
     * changes to settings or clearances are not picked up.
     */
    private static String serviceLevelValue = null;

    /**
     * Cached the same way as serviceLevelValue, for the contentGroup segment.
     */
    private static String contentGroupValue = null;

    /**
     * Cached the same way as serviceLevelValue, for the memberType segment.
     */
    private static String memberTypeValue = null;

    @Inject
    private ClickthroughModuleManager clickthroughModuleManager;

    /**
     * Supplies the current clearances, whose realms select which JSON entries are reported.
     */
    @Inject
    private AuthenticatorService authenticatorModule;

    /**
     * Supplies the settings list that is searched for the three JSON settings.
     */
    @Inject
    private CommonsService commonsModule;

    @Override
    public void sendLog(String actionType, String view, String elementName, String actionExtraParams, String hint,
            String navigateTo)
    {
        try
        {

            // Each segment starts as its ";name=" prefix and is dropped entirely when its value is
            // empty, so the parameters never hold a key without a value.
            String memberType = ";memberType=";
            if (memberTypeValue == null)
            {
                memberTypeValue = getMemberTypeValue();
            }
            if (memberTypeValue.equals(""))
            {
                memberType = "";
            }
            else
            {
                memberType += memberTypeValue;
            }

            String serviceLevel = ";serviceLevel=";
            if (serviceLevelValue == null)
            {
                serviceLevelValue = getServiceLevelValue();
            }
            if (serviceLevelValue.equals(""))
            {
                serviceLevel = "";
            }
            else
            {
                serviceLevel += serviceLevelValue;
            }

            String contentGroup = ";contentGroup=";
            if (contentGroupValue == null)
            {
                contentGroupValue = getContenGroupValue();
            }
            if (contentGroupValue.equals(""))
            {
                contentGroup = "";
            }
            else
            {
                contentGroup += contentGroupValue;
            }

            UseReportVO useReportVO = new UseReportVO();
            useReportVO.setPostedAt(new Date());
            useReportVO.setView(view);
            useReportVO.setAction(actionType);
            useReportVO.setNavigateTo(navigateTo);
            useReportVO.setNavigateFrom(hint);

            // local time in the form yyyy-MM-dd'H'HH:mm:ssZ

            long timeStamp = System.currentTimeMillis();
            // The quoted H is a literal letter placed between the date and the time, not an hour
            // field.
            CharSequence localTime = DateFormat.format("yyyy-MM-dd'H'HH:mm:ssZ", timeStamp);

            // Segments follow the fixed order contentGroup, serviceLevel, memberType, giving for
            // example "localTime=...;tz=0200;contentGroup=gold;memberType=basic" when the service
            // level is empty.
            useReportVO.setActionParameters("localTime=" + localTime + ";tz=" + getTimeZoneOffset() + contentGroup
                    + serviceLevel + memberType);

            useReportVO.setElementName(elementName);
            // Location and position are always set to empty and zero.
            useReportVO.setLocation("");
            useReportVO.setPosition(0);
            this.clickthroughModuleManager.getClickthroughService().registerUseReport(useReportVO);
        }
        catch (LeapException e)
        {
            // The log text is the code, domain and description on separate lines; for code 0, the
            // message of the exception from getException is added as a fourth line.
            String msg = Integer.toString(e.getCode());
            msg += "\n";
            msg += e.getDomain();
            msg += "\n";
            msg += e.getDescription();
            if (e.getCode() == 0)
            {
                msg += "\n";
                msg += e.getException().getMessage();
            }
            LOG.error("sendLog() failed: {}", msg);
        }
    }

    /**
     * Formats the default zone's current offset as whole hours times 100, padded to four digits.
     * For +2 h, 7,200,000 / 3,600,000 = 2, which becomes 200 and then "0200". For -5 h, the result
     * -5 is negated to 5, formatted as "0500", and prefixed to "-0500".
     */
    public String getTimeZoneOffset()
    {
        long now = System.currentTimeMillis();
        int tzOffset = TimeZone.getDefault().getOffset(now);
        int hoursOffset = tzOffset / (60 * 60 * 1000);
        if (tzOffset <= 0)
        {
            hoursOffset = -hoursOffset;
        }
        String res = String.format(Locale.getDefault(), "%04d", (hoursOffset * 100));
        if (tzOffset <= 0)
        {
            res = "-" + res;
        }
        return res;
    }

    /**
     * Builds the contentGroup value by parsing the AppReportedClearences setting as a JSON object
     * and appending, for each current clearance whose realm is a key, that key's string followed
     * by "|". Realms A then B mapped to "x" and "y" give "x|y|", which is then cut to "x|y".
     */
    private String getContenGroupValue()
    {
        String values = "";
        try
        {
            String jsonStringAppReportedClearences = getAppReportedClearences();
            if (jsonStringAppReportedClearences == null)
            {
                jsonStringAppReportedClearences = "";
            }

            // A missing or empty setting skips parsing and returns empty, so no JSONException
            // arises for it.
            if (jsonStringAppReportedClearences.length() > 0)
            {
                JSONObject jsonAppReportedClearences =
                        new JSONObject(jsonStringAppReportedClearences);
                ClearanceLevelVOList clearanceLevelList = this.authenticatorModule.getClearances();
                if (clearanceLevelList != null)
                {
                    Iterator<ClearanceLevelVO> clearanceListIter = clearanceLevelList.iterator();
                    while (clearanceListIter.hasNext())
                    {
                        ClearanceLevelVO clearanceLevel = clearanceListIter.next();
                        // Values follow the iteration order of the clearance list, not the order
                        // of keys in the JSON.
                        if (jsonAppReportedClearences.has(clearanceLevel.getRealm()))
                        {
                            values +=
                                    jsonAppReportedClearences.getString(clearanceLevel.getRealm()) + "|";
                        }
                    }

                    // borrar el ultimo | que queda sobrando
                    int last = values.lastIndexOf("|");
                    // last is -1 when no realm matched, which leaves values empty.
                    if (last >= 0)
                    {
                        values = values.substring(0, last);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // The exception is only printed, and the values collected so far are returned; that is
            // empty when parsing the setting itself fails.
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Same procedure as getContenGroupValue, reading the AppReportedServiceLevel setting instead.
     */
    private String getServiceLevelValue()
    {
        String values = "";
        try
        {
            String jsonStringAppReportedServiceLevel = getAppReportedServiceLevel();
            if (jsonStringAppReportedServiceLevel == null)
            {
                jsonStringAppReportedServiceLevel = "";
            }

            if (jsonStringAppReportedServiceLevel.length() > 0)
            {
                JSONObject jsonAppReportedServiceLevel =
                        new JSONObject(jsonStringAppReportedServiceLevel);
                ClearanceLevelVOList clearanceLevelList = this.authenticatorModule.getClearances();
                if (clearanceLevelList != null)
                {
                    Iterator<ClearanceLevelVO> clearanceListIter = clearanceLevelList.iterator();
                    while (clearanceListIter.hasNext())
                    {
                        ClearanceLevelVO clearanceLevel = clearanceListIter.next();
                        if (jsonAppReportedServiceLevel.has(clearanceLevel.getRealm()))
                        {
                            values +=
                                    jsonAppReportedServiceLevel.getString(clearanceLevel.getRealm()) + "|";
                        }
                    }

                    // borrar el ultimo | que queda sobrando
                    int last = values.lastIndexOf("|");
                    if (last >= 0)
                    {
                        values = values.substring(0, last);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Same procedure again for the AppReportedMemberType setting; the local names mention service
     * level, but the data read is the member type.
     */
    private String getMemberTypeValue()
    {
        String values = "";
        try
        {
            String jsonStringAppReportedServiceLevel = getAppReportedMemberType();
            if (jsonStringAppReportedServiceLevel == null)
            {
                jsonStringAppReportedServiceLevel = "";
            }

            if (jsonStringAppReportedServiceLevel.length() > 0)
            {
                JSONObject jsonAppReportedServiceLevel =
                        new JSONObject(jsonStringAppReportedServiceLevel);
                ClearanceLevelVOList clearanceLevelList = this.authenticatorModule.getClearances();
                if (clearanceLevelList != null)
                {
                    Iterator<ClearanceLevelVO> clearanceListIter = clearanceLevelList.iterator();
                    while (clearanceListIter.hasNext())
                    {
                        ClearanceLevelVO clearanceLevel = clearanceListIter.next();
                        if (jsonAppReportedServiceLevel.has(clearanceLevel.getRealm()))
                        {
                            values +=
                                    jsonAppReportedServiceLevel.getString(clearanceLevel.getRealm()) + "|";
                        }
                    }

                    // borrar el ultimo | que queda sobrando
                    int last = values.lastIndexOf("|");

                    if (last >= 0)
                    {
                        values = values.substring(0, last);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Returns the value of the first setting whose key is exactly "AppReportedClearences", or
     * empty if there is none; the value itself may be null, which the callers turn into empty.
     */
    private String getAppReportedClearences()
    {
        String value = "";
        // getSettings must return a non-null list, and every setting must have a non-null key,
        // because both are dereferenced.
        List<Setting> settings = this.commonsModule.getSettings();
        Iterator<Setting> settingsIter = settings.iterator();
        while (settingsIter.hasNext())
        {
            Setting setting = settingsIter.next();
            if (setting.getKey().equals("AppReportedClearences"))
            {
                value = setting.getValue();
                break;
            }
        }

        return value;
    }

    /**
     * Same first-match lookup, for the key "AppReportedServiceLevel".
     */
    private String getAppReportedServiceLevel()
    {
        String value = "";
        List<Setting> settings = this.commonsModule.getSettings();
        Iterator<Setting> settingsIter = settings.iterator();
        while (settingsIter.hasNext())
        {
            Setting setting = settingsIter.next();
            if (setting.getKey().equals("AppReportedServiceLevel"))
            {
                value = setting.getValue();
                break;
            }
        }

        return value;
    }

    /**
     * Same first-match lookup, for the key "AppReportedMemberType".
     */
    private String getAppReportedMemberType()
    {
        String value = "";
        List<Setting> settings = this.commonsModule.getSettings();
        Iterator<Setting> settingsIter = settings.iterator();
        while (settingsIter.hasNext())
        {
            Setting setting = settingsIter.next();
            if (setting.getKey().equals("AppReportedMemberType"))
            {
                value = setting.getValue();
                break;
            }
        }

        return value;
    }

}
