/*
 * Holds the app's shared string keys and one piece of mutable global state. The constants group
 * the keys used to read JSON results, to post parameters and to pass values between screens in
 * bundles. The static list BACKWARD_STACK records tags in first-added order with no repeats.
 * addToBackwardStack calls inBackwardStack to reject duplicates, and getBackwardStack hands out
 * that same list, so every caller sees and changes one shared list.
 */
package app.Ebook.Parliament.constants;

import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;

import java.util.ArrayList;

/**
 * Class to store some variable that use on several places
 *
 */
public class Var {

    public static final String API_KEY = "com.google.android.geo.API_KEY";
    /**
     * This field is static and not final, so it starts as null and holds whatever adapter was last
     * assigned to it; every reader of Var.dba shares that one instance.
     */
    public static DatabaseAdapter dba;

    public static final String SIGNATURE_KEY = "CHANGE_ME_SIGNATURE_KEY_";
    public static final String PARAM_NONCE = "nonce";
    public static final String PARAM_SIGNATURE = "signature";

    // table users
    public static final String JSON_PARAM_USER_ID = "user_id";
    public static final String JSON_PARAM_USER_EMAIL = "user_email";
    public static final String JSON_PARAM_USER_NAME = "user_name";
    public static final String JSON_PARAM_FB_ID = "fb_id";

    // table trips
    public static final String JSON_PARAM_TRIP_ID = "trip_id";
    public static final String JSON_PARAM_TRIP_NOTE = "trip_note";
    public static final String JSON_PARAM_TRIP_DATE_START = "trip_date_start";
    public static final String JSON_PARAM_TRIP_DATE_END = "trip_date_end";
    /**
     * The key string differs from the field name, so JSON read with this constant uses
     * "trip_datetime_add".
     */
    public static final String JSON_PARAM_TRIP_SHARED_DATE = "trip_datetime_add";
    public static final String JSON_PARAM_TRIP_NAME = "trip_name";
    public static final String JSON_PARAM_TRIP_DESCRIPTION = "trip_description";
    public static final String JSON_PARAM_TRIP_PUBLIC = "trip_public";
    public static final String JSON_PARAM_TRIP_PLACE_COUNT = "trip_place_count";

    // table places
    public static final String JSON_PARAM_PLACE_ID = "place_id";
    public static final String JSON_PARAM_PLACE_NAME = "place_name";
    public static final String JSON_PARAM_PLACE_GOOGLE_ID = "place_google_id";
    public static final String JSON_PARAM_PLACE_DETAIL = "place_detail";
    public static final String JSON_PARAM_PLACE_LOCATION = "place_location";
    public static final String JSON_PARAM_PLACE_NOTE = "place_note";
    public static final String JSON_PARAM_PLACE_DATE = "place_date";
    public static final String JSON_PARAM_PLACE_DISTANCE_ALERT = "place_distance_alert";
    public static final String JSON_PARAM_PLACE_TYPE = "place_type";

    // parameter for post value
    // table trips
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_TRIP_ID = "trip_id";
    public static final String PARAM_TRIP_NOTE = "trip_note";
    public static final String PARAM_TRIP_DATE_START = "trip_date_start";
    public static final String PARAM_TRIP_DATE_END = "trip_date_end";
    public static final String PARAM_TRIP_NAME = "trip_name";
    public static final String PARAM_TRIP_DESCRIPTION = "trip_description";
    public static final String PARAM_TRIP_PUBLIC = "trip_public";

    // table places
    public static final String PARAM_PLACE_ID = "place_id";
    public static final String PARAM_PLACE_NAME = "place_name";
    public static final String PARAM_PLACE_GOOGLE_ID = "place_google_id";
    public static final String PARAM_PLACE_DETAIL = "place_detail";
    public static final String PARAM_PLACE_LOCATION = "place_location";
    public static final String PARAM_PLACE_NOTE = "place_note";
    public static final String PARAM_PLACE_DATE = "place_date";
    public static final String PARAM_PLACE_DISTANCE_ALERT = "place_distance_alert";
    public static final String PARAM_PLACE_TYPE = "place_type";

    // table users
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASS = "pass";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_FB_ID = "fb_id";

    public static final String JSON_RESULT = "result";
    public static final String JSON_RESULT_STATUS = "status";
    public static final String JSON_RESULT_DESC = "desc";
    public static final String JSON_RESULT_TRUE = "true";

    /**
     * Unlike most values here this field is not final, so any code can reassign it while the app
     * runs.
     */
    public static String APP_NAME = "GooTrip";

    public static final String TAG_NO_DATE = "0000-00-00";
    public static final String TAG_NO_FAB_ADD = "nofabadd";

    // Tag for pages
    public static String TAG_FRAGMENT_MYTRIPFRAGMENT = "tag_mytripfragment";
    public static String TAG_FRAGMENT_ADDTRIPFRAGMENT = "tag_addtripfragment";

    // Tag for bundle or passing data
    public static final String TAG_TRIP_NAME = "tripname";
    public static final String TAG_TRIP_ID = "localtripid";
    public static final String TAG_START_DATE = "startdate";
    public static final String TAG_END_DATE = "enddate";
    public static final String TAG_TAB_MANAGER = "tabmanager";
    public static final String TAG_SIMPLE_KEY = "simplekey";
    public static final String TAG_HASHMAP = "map";

    public static final String TAG_PLACE_LOCAL_ID = "placelocalid";
    public static final String TAG_PLACE_TYPE_ID = "type_id";
    public static final String TAG_PLACE_NAME = "placename";
    public static final String TAG_PLACE_ID = "placeid";
    public static final String TAG_PLACE_GOOGLE_ID = "placegoogleid";
    public static final String TAG_PLACE_LOCATION = "placelocation";
    public static final String TAG_PLACE_DATE = "placedate";
    public static final String TAG_PLACE_DETAIL = "placedetail";
    public static final String TAG_PLACE_NOTE = "placenote";
    public static final String TAG_PLACE_ADDR = "placeaddress";
    public static final String TAG_PLACE_LIST = "placelist";
    public static final String TAG_PLACE_DISTANCE_ALERT = "placedistantalert";
    public static final String TAG_PLACE_TYPE = "placetype";
    public static final String TAG_USER_NAME = "username";
    public static final String TAG_IMG_URL = "imgurl";

    /**
     * The list is public and not final, so code elsewhere may change or replace it. Entries added
     * through addToBackwardStack keep their first-added order and never repeat.
     */
    public static ArrayList<String> BACKWARD_STACK = new ArrayList<String>();

    /**
     * Appends the item only if the list exists and does not already hold an equal string, so
     * adding "a", "b", "a" leaves ["a", "b"]. If the list is null, the call does nothing.
     */
    public static void addToBackwardStack(String item) {
        if ((BACKWARD_STACK != null) && !inBackwardStack(item))
            BACKWARD_STACK.add(item);
    }

    /**
     * Returns the live list itself, so any change made through the result alters the shared state
     * that addToBackwardStack and inBackwardStack also use.
     */
    public static ArrayList<String> getBackwardStack() {
        return BACKWARD_STACK;
    }

    /**
     * Scans the list in order with equals, so the cost grows with its length. An empty list gives
     * false, and a null item throws NullPointerException as soon as the list has an entry.
     */
    public static boolean inBackwardStack(String item) {
        for (int i=0; i<BACKWARD_STACK.size();i++) {
            if (item.equals(BACKWARD_STACK.get(i)))
                return true;
        }
        return false;
    }
}
