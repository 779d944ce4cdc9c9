/*
 * Two lookup tables between ad network names and their numeric codes, stored as strings, one for
 * each direction. Neither table is built from the other, so an entry added to one must be added by
 * hand to the other to keep lookups symmetric.
 */
package unnamed;

import java.util.HashMap;

/**
 * AD Network Codes
 */
public class AdNetworkCodes {

    /**
     * Code by Name
     */
    public static final HashMap<String, String> codeByName = new HashMap<String, String>() {{
        put("ADFIT",   "0");
        put("ADMOB",   "2");
        put("CAULY",   "3");
        put("TAD",     "4");
        put("INMOBI",  "6");
        put("ADLIB",   "7");
        put("ADMIXER", "16");
        put("MMEDIA",  "20");
        put("MOPUB",   "21");
        put("MEZZO",   "25");
        put("AMAZON",  "30");
        put("MOBFOX",  "31");
        put("FACEBOOK","33");
    }};

    /**
     * Name by Code
     */
    public static final HashMap<String, String> nameByCode = new HashMap<String, String>(){{
        // Keys here are strings, so a lookup with an Integer key or a padded code such as "02"
        // returns null.
        put("0", "ADFIT");
        put("2", "ADMOB");
        put("3", "CAULY");
        put("4", "TAD");
        put("6", "INMOBI");
        put("7", "ADLIB");
        put("16", "ADMIXER");
        put("20", "MMEDIA");
        put("21", "MOPUB");
        put("25", "MEZZO");
        put("30", "AMAZON");
        put("31", "MOBFOX");
        put("33", "FACEBOOK");
    }};
}
