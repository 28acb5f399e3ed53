import java.util.Hashtable;
import java.util.StringTokenizer;

public class PairParser {
    public Hashtable table;

    public String pairSeparator;
    public String keySeparator;
/**
 * if you construct this class with no parameters the table stays
 * empty and the default separators are set, need to call parse()
 */
    public PairParser() {
        resetSeparators();
        table = new Hashtable();
    }
/**
 * sets the separators to default and calls parse()
 * upon itself with @param as the argument
 */
    public PairParser(String paramString) {
        resetSeparators();
        table = new Hashtable();
        parse(paramString,pairSeparator,keySeparator);
    }

    /**
 * restores the default separators: ";" between pairs
 * and "=" between key and value
 */
    public final void resetSeparators() {
        pairSeparator = ";";
        keySeparator = "=";
    }
/**
 * @return the internal Hashtable containing the key-value pairs
 */
    public final Hashtable getTable() {
        return table;
    }
/**
 * breaks up a string containing key-value pairs into
 * their separate Strings, doesn't allow multiple identical keys
 * as it uses a Hashtable
 * @return the number of Strings that have been parsed as
 * key-value pairs, this number may be less than the number
 * or pairs actually sent to this method as it is possible that
 * an identical key existed in more than one pair, this is why
 * a Hashtable is used
 */
    public final int parse(String rawText, String pairSeparator,  String keySeparator) {
        // Each character of pairSeparator acts as a delimiter and empty tokens are dropped, so
        // ";;a=1" yields one pair. The arguments are used here, not the fields.
        StringTokenizer pairs = new StringTokenizer(rawText, pairSeparator);
        int tokenCount = pairs.countTokens();

        // Returns before clearing, so empty or separator-only input leaves the previous table
        // contents in place.
        if (tokenCount <= 0) {
	    return 0;
	}
        
        table.clear();

        int keyOffset = keySeparator.length();

        for (int i=0; i < tokenCount; i++ ) {
	    String pair = pairs.nextToken();
	    int splitIndex = pair.indexOf(keySeparator);
            String key = null,value = null;

	    // Skips pairs without keySeparator and pairs whose key would be empty, such as "=1".
	    if (splitIndex > 0) {
	        key =  pair.substring(0, splitIndex);
	        if (splitIndex + 1 <= pair.length()) {
	            // For "a=1" this gives key "a" and value "1"; "a=" gives an empty value.
	            value = pair.substring(splitIndex + keyOffset, pair.length());
		}
		else {
	            value = "";
		}
	        // A repeated key overwrites the earlier value.
	        table.put(key, value);
	    }

	}
        return table.size();
    }

};
