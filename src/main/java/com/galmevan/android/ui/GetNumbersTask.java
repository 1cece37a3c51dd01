/*
 * Loads the verified numbers on a background thread, stores them in the local yelo_number table
 * and returns them with voip numbers first. doInBackground asks the client singleton for a JSON
 * array and, if it gets null, returns the rows already stored. Otherwise it clears the table, then
 * turns each entry into a NumberItem through extractNumberItem, inserts it and collects it. Being
 * abstract, the class is only run through a subclass.
 */
package com.galmevan.android.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GetNumbersTask extends AsyncTask<Void, Void, List<NumberItem>> {
	
	/**
	 * Held weakly so a pending task does not keep a closed screen alive; get() can return null
	 * once the context is collected.
	 */
	private final WeakReference<Context> context;
	
	public GetNumbersTask(Context context) {
		this.context = new WeakReference<Context>(context);
	}
	
    /**
     * A null entry gives null so the caller can skip it. Missing keys take the opt defaults (empty
     * string, 0, false), except caller_id, which defaults to true.
     */
    public static NumberItem extractNumberItem(JSONObject call) {
        if (call == null) {
            return null;
        }
        NumberItem item = new NumberItem();
        item.setCreated(call.optLong("date"));
        item.setTitle(call.optString("title"));
        item.setLanguage(call.optString("language"));
        item.setNumber(call.optString("number"));
        item.setNumberId(call.optString("id"));
        item.setGreeting(call.optString("greeting"));
        item.setDefaultNumber(call.optBoolean("default"));
        item.setCallerId(call.optBoolean("caller_id", true));
        item.setVoip(call.optBoolean("voip", false));
        item.setRenew(call.optBoolean("auto_update", false));
        item.setCreditUpdate(call.optLong("credit_update",0));
        return item;
    }

	@Override
    protected List<NumberItem> doInBackground(final Void... params) {
		try {
			//get the verified numbers
            GalmeVanClient client = GalmeVanClient.getInstance();
            JSONArray verifiedNumbers = client.getVerifiedNumbers();

            //get the sql open helper
            GalmeVanApplication application = GalmeVanApplication.getInstance(context.get());
            YeloSQLLiteOpenHelper sql = application.getSqlLiteOpenHelper();
            
            //did we get an error
            if (verifiedNumbers == null) {
            	// A null array counts as a failed request, so the stored rows are returned and the
            	// table is not touched.
            	return sql.readNumbersFromDatabase();
            }
            
			//remove the old numbers
            SQLiteDatabase sqLiteDatabase = sql.getWritableDatabase();
            // Clearing first leaves the table holding exactly the entries inserted below, with no
            // numbers left from an earlier load.
            sqLiteDatabase.delete("yelo_number", null, null);

            //list of numbers
            List<NumberItem> list = new ArrayList<>();
            for (int i = 0; i < verifiedNumbers.length(); i++) {
        		NumberItem numberItem = extractNumberItem(verifiedNumbers.optJSONObject(i));
        		if (numberItem != null) {
        			//add to database
		            sql.insertNumberToDatabase(numberItem);
		            //add to array
            		list.add(numberItem);
        		}
            }
            // Collections.sort is stable, so the server order is kept inside the voip group and
            // inside the non-voip group.
            Collections.sort(list, new NumberItemComparator());
            return list;
		}
		catch(final Exception e) {
            Log.e("GetNumbersTask", "Error loading numbers", e);
		}
		// Reached only after an exception, and distinct from the empty list returned for an empty
		// array.
		return null;
    }

    /**
     * Compares rhs to lhs so that true sorts first: with lhs voip and rhs not,
     * Boolean.FALSE.compareTo(true) is -1 and lhs comes first.
     */
    public static class NumberItemComparator implements Comparator<NumberItem> {

        @Override
        public int compare(final NumberItem lhs, final NumberItem rhs) {
            //voip numbers first
            return Boolean.valueOf(rhs.isVoip()).compareTo(lhs.isVoip());
        }
    }
}
