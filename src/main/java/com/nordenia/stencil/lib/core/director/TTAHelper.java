/*
 * Declares how user actions are recorded, together with the action names that callers pass as the
 * action type.
 */
package com.nordenia.stencil.lib.core.director;

public interface TTAHelper
{

    /**
     * Values for the actionType argument of sendLog.
     */
    public static final String ACTION_CREATE = "Create";
    public static final String ACTION_NAVIGATE = "Navigate";
    public static final String ACTION_CHANGEVERSION = "ChangeVersion";
    public static final String ACTION_USEFEATURE = "UseFeature";
    public static final String ACTION_VIEWCONTENT = "ViewContent";
    public static final String ACTION_CLOSECONTENT = "CloseContent";
    public static final String ACTION_SEND = "Send";
    public static final String ACTION_ERROR = "Error";
    public static final String ACTION_DELETE = "Delete";

    /**
     * Records one user action; the implementation shown stores hint as the origin of a navigation
     * and navigateTo as its destination.
     */
    void sendLog(String actionType, String view, String elementName, String actionExtraParams, String hint,
            String navigateTo);

}
