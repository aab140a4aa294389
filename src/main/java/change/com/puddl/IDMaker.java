/*
 * Generates random 20-character alphanumeric IDs and checks whether an ID is already used by
 * another entry in a list. One check reads the "ID" field of raw ParseObject records and the other
 * reads TaskObject task IDs. Both checks skip one index, so an entry can be tested against the
 * rest without matching itself.
 */
package change.com.puddl;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Random;

public class IDMaker {
    public String create() {

        int IDLength = 20;

        // Define the allowed characters
        String alphaNum = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        // Generate the text
        char alphaNumN[] = alphaNum.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random randgen = new Random();
        for (int i = 0; i < IDLength; i++) {
            // Each character is drawn uniformly from the 62 allowed characters, because
            // nextInt(length) returns 0 to 61, so there are 62^20 possible IDs.
            char rand = alphaNumN[randgen.nextInt(alphaNumN.length)];
            sb.append(rand);
        }
        return sb.toString();
    }

    public boolean containsIDT(ArrayList<ParseObject> list, int indx, String id) {
        for(int i = 0; i < list.size(); i++) {
            ParseObject p = list.get(i);
            // Skipping indx excludes the entry being checked. An index of -1, or any index past
            // the end, checks the whole list.
            if(i != indx) {
                try {
                    if (p.getString("ID").equals(id))
                        return true;
                } catch (NullPointerException e) {
                    // An entry whose ID is null throws on equals and counts as no match, so the
                    // scan moves on.
                    continue;
                }
            }
        }
        return false;
    }

    public boolean containsIDTO(ArrayList<TaskObject> list, int indx, String id) {
        for(int i = 0; i < list.size(); i++) {
            TaskObject p = list.get(i);
            if(i != indx) {
                try {
                    if (p.getTaskID().equals(id))
                        return true;
                } catch (NullPointerException e) {
                    // As in the ParseObject check, an entry with a null task ID is skipped rather
                    // than ending the scan.
                    continue;
                }
            }
        }
        return false;
    }
}
