package auth;

import android.content.Context;

import logging.connection.ConnectionLogger;
import app.wlan.types.AccessType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A convenience wrapper for a <em>list</em> of {@link AuthRecord}s.
 */
public class AuthRecordList {
    /**
     * Methods below lock this instance, but code that reads this public field directly does not
     * take that lock.
     */
    public final ArrayList<AuthRecord> records;
    
    public boolean userProbe;
    
    /**
     * Creates a list holding the given records and logs it.
     * 
     * @param records the list of records, may be null
     * @param suppressLogging flag kept in {@link #userProbe}
     */
    public AuthRecordList(List<AuthRecord> records, boolean suppressLogging) {
    	// The records are copied into a new list, so later changes to the caller's list do not
    	// show here. A null argument gives an empty list.
    	this.records = new ArrayList<AuthRecord>();
    	if (records != null) {
    		this.records.addAll(records);
    	}
    	userProbe = suppressLogging;
    	// Logging runs whatever the flag says, and it reads each record's network name and access
    	// type.
    	log();
    }

    /**
     * Creates a list from the given records, optionally pruning duplicates.
     *
     * @param c context used to render each record as a key
     * @param records the list of records
     * @param removeDupes whether to prune duplicate records
     * @param suppressLogging flag kept in {@link #userProbe}
     */
    public AuthRecordList(Context c, List<AuthRecord> records, boolean removeDupes, boolean suppressLogging) {
        String key;
    	this.records = new ArrayList<AuthRecord>();
    	userProbe = suppressLogging;

        HashSet<String> seenRecords = new HashSet<String>();
    	// Unlike the other constructor, this one needs a non-null list and does not log.
    	for(AuthRecord rec: records){
            // Records that render to the same text count as duplicates. The first one is kept and
            // order is preserved.
            key = rec.toString(c);
    		// Only add unique records when pruning is requested
    			if(!removeDupes || !seenRecords.contains(key)) {
    				this.records.add(rec);
                    seenRecords.add(key);
                }
    	}
    }
    
    /**
     * Keeps the first record whose access type is listed and discards the other such records.
     * 
     * @param discardTypes list of access types whose excess records are discarded
     */
    public synchronized void discardRecords(List<AccessType> discardTypes) {
		// Only one record survives across all listed types together, not one per type. With types
		// [A, B] and records A, C, B, A, the result is A, C.
		boolean excessDuplicate = false;

        Iterator<AuthRecord> iter = records.iterator();
        while(iter.hasNext()) {
            if (discardTypes.contains(iter.next().accessType)) {
                if (excessDuplicate) {
                    // Removing through the iterator avoids a ConcurrentModificationException from
                    // the loop.
                    iter.remove();
                } else {
                    excessDuplicate = true;
                }
            }
        }
    }
    
    /**
     * Provides access to a single auth record.
     * 
     * @param i index of sought auth record or -1 for null
     * @return the auth record, or null if the index is -1 or out of range
     */
    public synchronized AuthRecord get(int i) {
        if (i == -1) {
        	// -1 stands for no current auth record
            return null;
        } else {
    	   // Only -1 is special. Other negative indices reach the list and throw
    	   // IndexOutOfBoundsException.
    	   return (i < records.size()) ? records.get(i) : null;
        }    	
    }
    
    /**
     * Provides access to the auth records.
     * Access is thread-safe.
     * 
     * @return a new instance of an ArrayList containing the auth records
     */
    public synchronized List<AuthRecord> getAllRecords() {
        // This is a shallow copy: the list is new, but the records are shared, so changes such as
        // enabled show in both.
        return new ArrayList<AuthRecord>(records);
    }
    
    /**
     * Drop all the auth records from the auth record list.
     */
    public synchronized void dropAllRecords() {
        records.clear();
    }
    
    /**
     * Enables every record.
     */
    public synchronized void enableAllRecords() {
    	for(AuthRecord rec: records) {
            rec.enabled = true;
        }
    }
    
    
    /**
     * Returns a list of AuthRecords with given access type. If no such AuthRecords, returns empty list.
     * Thread safe.
     * 
     * @param accessType access type
     */
    public synchronized List<AuthRecord> getAuthRecordsForAuthMethod(AccessType accessType) {
    	
    	ArrayList<AuthRecord> authRecords = new ArrayList<AuthRecord>();
    	for(AuthRecord rec : records){
    		if(rec.accessType == accessType){
    			authRecords.add(rec);
    		}
    	}
    	
    	return authRecords;
    }

    /**
     * Returns the number of embedded authentication records.
     * 
     * @return the number of auth records
     */
    public synchronized int size() {
    	return records.size();
    }
    
    /**
     * Returns the text for subsequent logging.
     * 
     * @return textual form of the list of authentication records
     */
    public synchronized String getLogString() {
        int i = 0;
        StringBuffer sb = new StringBuffer();
        for(AuthRecord rec : records){
            // The index counts from 0 in list order, matching get(i).
            sb.append(String.format("Network:%s -AuthRecord(%s)  => %s\n",rec.network.ssid, i++, rec.accessType.name()));
        }
        return sb.toString();
    }
    
    /**
     * Indicates if only user probe accesses are in this list.
     */
    public synchronized boolean hasOnlyUserProbeAuthRecord(){
        // The result is true only if some non-null record forces dynamic access and no non-null
        // record lacks it. An empty or all-null list gives false.
        boolean dynamicPresent = false, fixedPresent= false;
        for(int i=0;i<records.size();i++){
            if(records.get(i)!=null && records.get(i).forceDynamic)
                dynamicPresent = true;
            else if (records.get(i)!=null){
                fixedPresent = true;
                break;
            }
        }
        return (dynamicPresent && !fixedPresent);
    }
    
    /**
     * Logs the current auth record list.
     */
    public synchronized void log() {
        int i = 0;
        for(AuthRecord rec : records){
            ConnectionLogger.d("SMC.AuthRecordList","Network: " + rec.network.ssid + "-AuthRecord (" + i + ") => " + rec.accessType.name());
            i++;
        }
    }
    
    /**
     * Disables the auth records that are flagged as coming from a probe to Themis.
     * 
     * @param reason reason logged with each disabled record
     * @param keepFhis2 flag to indicate whether FHIS2 access is to be retained
     */
    public synchronized void skipThemisProbeRecords(String reason, boolean keepFhis2) {
    	for (AuthRecord rec: records) {
    		// Every forceNai record is disabled, except FHIS2 records when keepFhis2 is set.
    		// Nothing here re-enables records.
    		if (rec.forceNai && !(keepFhis2 && (rec.accessType == AccessType.FHIS2))) {
    			ConnectionLogger.w("SMC.AuthRecordList", "Disabling auth record for::", reason);
    			rec.enabled = false;
    		}
    	}
    }
}
