/*
 * Shared string and int constants for bundle and intent keys, preference keys, command and action
 * names, and notification identifiers. Code that implements the interface can use the constants
 * unqualified; other code prefixes them with Constants. Only the values take part in comparisons,
 * so several constants have values that differ from their names.
 */
package de.prinevan.count_it;

public interface Constants {

    /**
     * Read from the interface's own package when the interface is initialised. It is declared
     * before NOTIFICATION_ACTION, which builds on it.
     */
    String PACKAGE = Constants.class.getPackage().getName();

    String KEY_EVENT_NAMES_LIST = "keyEventNamesList";
    String KEY_EVENT_IDS_LIST = "keyEventIdsList";
    String KEY_EVENT_COUNTS_LIST = "keyEventCountsList";
    String KEY_EVENT_SORTORDERS_LIST = "keyEventSortOrdersList";

    String KEY_APP_START_COUNT = "keyAppStartCount";

    String KEY_EVENTS_LIST = "keyEventList";
    String KEY_EVENT = "keyEvent";

    String KEY_PAGER_DEFAULT_IS_REPORT = "keyPagerDefaultsToReport";

    /**
     * Compared by value only; COMMAND_DONE_CLICKED, for example, carries "cmd_onDonePressed".
     */
    String COMMAND_ON_BACK_PRESSED = "cmd_onBackPressed";
    String COMMAND_DONE_CLICKED = "cmd_onDonePressed";

    String PARAM_SORT_ORDER = "p_SO";
    String PARAM_ID = "p_Id";
    String PARAM_TIMESTAMP = "p_tstp";
    String PARAM_USE_PREVIOUS_PERIOD = "p_usePrevious";
    String PARAM_SELECTED_ITEMS = "p_selectedItems";
    String PARAM_WIDGET_CLICK_FOR_COUNTER = "p_widgetClickIsForCounter";
    String PARAM_APP_WIDGET_IDS = "p_appWidgetIds";
    String PARAM_IS_IMMEDIATE_JOB = "p_isImmediate";

    String REPORT_FILE_NAME = "report.png";

    String PARAM_TWO_PANE_MODE = "p_TPM";
    String PARAM_EVENT = "p_Event";
    String PARAM_PAGER_TAB_INDEX = "p_PTI";
    String PARAM_EVENT_TIMESTAMP_TYPE = "p_EventTstpType";

    /**
     * The three event types are distinct small ints (1 to 3), so they can be switched on directly.
     */
    int EVENT_SHOW_DETAIL = 1;
    int EVENT_ADD_ACTIVITY = 2;
    int EVENT_EDIT_ACTIVITY = 3;

    String ACTION_CREATE_INSTANCE = "actionCreateInstance";
    String ACTION_UPDATE_ALL_SCROLLING_WIDGETS = "actionUpdateAllScrollingWidget";
    String ACTION_UPDATE_INSTANCE = "actionUpdateInstance";
    String ACTION_DELETE_INSTANCES = "actionDeleteInstances";
    String ACTION_UPDATE_EVENTCOUNTER_AND_ADD_INSTANCE = "actionUpdateCounterPlusInstance";
    String ACTION_SAVE_EVENT_LIST = "actionSaveEvent";

    /**
     * Preference keys name stored values. Changing any of these strings makes values saved under
     * the old key unreachable.
     */
    String KEY_NOTIFICATION_ICON = "key_notification_icon";
    String KEY_NOTIFICATION_LOCKSCREEN = "key_notification_lockscreen";
    String KEY_NOTIFICATION_FREQUENCY = "key_notification_frequency";
    String KEY_NOTIFICATION_WEAR = "key_notification_wear";

    /**
     * Preference keys for app bookkeeping. The same rule applies: renaming a value loses what was
     * already stored under it.
     */
    String PREF_LAST_NOTIFICATION_COSUMED_AT = "pLastNotificationConsumeTstp";
    String PREF_INSTANCES_ARE_CLEAN = "pInstancesAreClean";
    String PREF_OLD_ACTIVITIES_ARE_LOGGED = "pOldAreLogged";

    String NOTIFICATION_TAG = "reports_notification";
    /**
     * Package-qualified, e.g. "de.prinevan.count_it.NOTIFICATION".
     */
    String NOTIFICATION_ACTION = PACKAGE + ".NOTIFICATION";
    String EXTRA_NOTIFICATION_TIMESTAMP = "eNotifyTstp";
    String EXTRA_NOTIFICATION_REPORT_IDS = "eNotifyReportIds";

    int NOTIFICATION_NR = 10;

    String CL_KEY_DENSITY = "density";
    String CL_KEY_WIDTH = "width";
    String CL_KEY_HEIGHT = "height";
    String CL_KEY_LOCALE = "locale";

    String COMMAND_LIST_READY = "cmd_LIST_READY";
    String COMMAND_EMPTY_LIST = "cmd_EMPTY_LIST";
    String COMMAND_DELETED = "cmd_DELETED";

    int NO_OF_PERIODS_FOR_DROPDOWN = 20;
}
