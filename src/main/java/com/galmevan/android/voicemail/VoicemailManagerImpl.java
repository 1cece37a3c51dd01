/*
 * Keeps a newest-first list of voicemails fetched from a remote API with the account token and
 * mirrors it into a local SQLite database. On devices where Utils.isICS holds, it also exchanges
 * entries with the system voicemail provider. init fills the list from the database, and
 * loadVoicemails pulls entries since a date and pushes recordings newer than the provider's newest
 * entry. sync works the other way, turning provider deletions and read flags into server calls.
 * The list, lastVoicemail and pushedVoicemails are shared by all of these, and checkNewVoicemails
 * recounts unread items into the "new_voicemail" preference and the badge after most changes.
 */
package com.galmevan.android.voicemail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.JSONUtils;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.voicemail.provider.Voicemail;
import com.galmevan.android.voicemail.provider.VoicemailImpl;
import com.galmevan.android.voicemail.provider.VoicemailProviderHelper;
import com.galmevan.android.voicemail.provider.VoicemailProviderHelpers;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VoicemailManagerImpl implements VoicemailManager {

    /**
     * Always an application context: the constructor and setContext both call
     * getApplicationContext, and the factory calls setContext on every lookup.
     */
    private Context context;
    private final Events events;
    private VoicemailProviderHelper voicemailProviderHelper;
    /**
     * Shared live list sorted newest first; sync iterates over a copy because it removes entries
     * from this list while looping.
     */
    private final List<VoicemailItem> voicemails = new Vector<VoicemailItem>();
    /**
     * Latest voicemail date seen; checkVoicemails uses it as the since value, and init and full
     * reloads (date 0) reset it to 0.
     */
    private long lastVoicemail = 0;
    /**
     * Unread count from the last checkNewVoicemails run; only items whose read flag is
     * Boolean.FALSE are counted.
     */
    private int newVoicemails = 0;
    /**
     * Server ids of voicemails known to be in the system provider, either inserted by this
     * manager or seen there during sync. Reached only from synchronized methods.
     */
    private final Set<String> pushedVoicemails = new HashSet<String>();
    
    public VoicemailManagerImpl(Context context) {
        super();
        this.context = context.getApplicationContext();
        this.events = new Events(context);
    }
    
    /**
     * Recounts unread items over a snapshot of the list, so a null read flag counts as read, then
     * publishes the count. Example: flags false, true and null give 1.
     */
    private void checkNewVoicemails() {
        this.newVoicemails = 0;
        for (VoicemailItem voicemail : new ArrayList<VoicemailItem>(voicemails)) {
            if (Boolean.FALSE.equals(voicemail.getRead())) {
                newVoicemails++;
            }
        }
        Preferences.setSharedPreference(this.context, "new_voicemail", newVoicemails);
        Utils.updateBadge(this.context);
    }
    
    /**
     * Fetches voicemails since date, merges them into the list and database, then pushes newer
     * recordings to the provider. It returns false without a token or when nothing is downloaded.
     * Otherwise it returns true only if the response listed at least one voicemail, and an
     * exception after that point is logged and still returns true.
     */
    private synchronized boolean loadVoicemails(long date, boolean cacheFirst) {
        Log.i("VoicemailManager", "loading voicemails");
        String accountToken = Utils.getAccountToken(this.context);
        if (accountToken == null) {
            Log.i("VoicemailManager", "Invalid account token");
            return false;
        }
        boolean result = false;
        try {
            // Locale.US keeps the since value in ASCII digits; the token is URL-encoded because it
            // goes into the query string.
            String url = String.format(Locale.US,
                    "https://api.voicebox.example/api/voicemail/retrieve?token=%s&since=%d",
                    URLEncoder.encode(accountToken, "UTF-8"),
                    date);
            // cacheFirst only chooses the age argument passed to getCachedUrl; both public callers
            // pass false.
            byte[] arr = GalmeVanClient.getInstance().getCachedUrl(url, 
                    cacheFirst ? 300000L : -1L);
            Voicemail lastSyncVoicemail = null;
            // With no data, the list, database and counts stay as they were, and a snackbar is
            // shown only if UI.getCurrentActivity returns an activity.
            if (arr == null) {
                Activity activity = UI.getCurrentActivity();
                if (activity != null) {
                    UI.showSnackLong(activity, activity.getString(R.string.unable_to_connect), null, null);
                }        
                Log.i("VoicemailManager", "Invalid data retrieved");
                return false;
            }
            SQLiteOpenHelper sqlHelper = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper();
            String reply = new String(arr, "UTF-8");
            JSONTokener tok = new JSONTokener(reply);
            // A reply that is not a JSON object fails this cast; the catch below logs it and the
            // method returns false.
            JSONObject json = (JSONObject) tok.nextValue();
            if (json != null) {
                // A date of 0 is a full reload: the response rebuilds both the list and
                // lastVoicemail from scratch.
                if (date == 0) {
                    this.voicemails.clear();
                    this.lastVoicemail = 0;
                }
                // Drops stored rows created after date; the loop below inserts again only entries
                // not already in the list.
                sqlHelper.getWritableDatabase().delete("yelo_voicemail", "created > " + date, null);
                JSONArray voicemailsJSON = json.optJSONArray("voicemails");
                if (voicemailsJSON != null) {
                    for (int i = 0; i < voicemailsJSON.length(); i++) {
                        JSONObject vmJSON = voicemailsJSON.optJSONObject(i);
                        VoicemailItem vmItem = JSONUtils.toVoicemail(vmJSON);
                        if (vmItem.getDate() > this.lastVoicemail)  this.lastVoicemail = vmItem.getDate();
                        result = true;
                        // contains relies on VoicemailItem.equals; an entry already present keeps
                        // its existing object and is not written to the database again.
                        if (!this.voicemails.contains(vmItem)) {
                            this.voicemails.add(vmItem);
                            GalmeVanApplication.getInstance(this.context).getSqlLiteOpenHelper().insertVoicemailToDatabase(vmItem);
                        }
                    }
                }
            }
            sortVoicemails();

            if (Utils.isICS()) {
                if (this.voicemailProviderHelper == null) {
                    this.voicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(context);
                }            
                // The provider's newest entry is the push mark: only items dated strictly after it
                // are pushed, and an empty provider means every item is. Example: a newest
                // provider entry at 1000 with items at 1200 and 900 pushes only 1200.
                List<Voicemail> voicemails = this.voicemailProviderHelper.getAllVoicemails(null, "date", VoicemailProviderHelper.SortOrder.DESCENDING);
                if ((voicemails != null) && (voicemails.size() > 0)) {
                    lastSyncVoicemail = voicemails.get(0);
                    Log.i("VoicemailManager", "Last Voicemail: "+lastSyncVoicemail);
                }
                // Read here but checked only at insertion, so recordings are still downloaded when
                // syncing is turned off.
                boolean syncVoicemails = Preferences.getBooleanSharedPreference(context, "voicemail_sync", true);
                if (Utils.hasPermissionGranted(context, "com.android.voicemail.permission.ADD_VOICEMAIL")) {
                    for (VoicemailItem voicemail : this.voicemails) {
                        if ((lastSyncVoicemail == null) || (voicemail.getDate() > lastSyncVoicemail.getTimestampMillis())) {
                            try {
                                arr = GalmeVanClient.getInstance().getCachedUrl(voicemail.getRecording(), 2592000000L);
                                if ((arr!=null) && (arr.length>0) && syncVoicemails) {
                                    // Source data carries the server id, which the static
                                    // findVoicemail and VoicemailReceiver use to match provider
                                    // entries back to items.
                                    VoicemailImpl.Builder builder = VoicemailImpl.createForInsertion(voicemail.getDate(), voicemail.getFrom());
                                    builder.setTranscription(voicemail.getText());
                                    builder.setDuration(voicemail.getDuration().intValue());
                                    builder.setIsRead(voicemail.getRead());
                                    builder.setHasContent(true);
                                    builder.setSourceData(voicemail.getYeloId());
                                    Uri uri = this.voicemailProviderHelper.insert(builder.build());
                                    this.voicemailProviderHelper.setVoicemailContent(uri, arr, "audio/mp3");
                                    // Remembered so sync can tell an entry removed from the
                                    // provider apart from one never pushed.
                                    this.pushedVoicemails.add(voicemail.getYeloId());
                                }
                            } catch (Exception e) {
                                Log.e("VoicemailManager", "Error syncing voicemail", e);
                                this.events.logError("Voicemail Error", e);
                                // The first failure stops pushing the remaining items; the unread
                                // recount below still runs.
                                break;
                            }
                        } else {
                            Log.i("VoicemailManager", "Voicemail is older:  "+lastSyncVoicemail);
                        }
                    }
                }
                else {
                    // Without the ADD_VOICEMAIL permission nothing is pushed; a preference flag is
                    // set and a notification opening the main activity is shown instead.
                    Preferences.setSharedPreference(this.context, "voicemail_permission_req", true);
                    Intent intent = new Intent(context, Utils.getMainActivityClass(context));
                    Notifications.showNotification(23, context, R.string.voicemail_permission, intent);
                }
            }
            checkNewVoicemails();
        } catch (Exception e) {
            Log.e("VoicemailManager", "Error loading voicemails", e);
        }
        return result;
    }

    /**
     * Linear, case-sensitive match of provider source data against a server id; a null id or a
     * null list gives null.
     */
    private static Voicemail findVoicemail(List<Voicemail> voicemails, String yeloId) {
        if ((yeloId != null) && (voicemails != null)) {
            for (Voicemail voicemail : voicemails) {
                if (voicemail.getSourceData().equals(yeloId)) {
                    return voicemail;
                }
            }
        }
        return null;
    }
    

    /**
     * Sorts the live list in place by descending date. The comparator runs only when there are at
     * least two items, so a one-item list leaves lastVoicemail unchanged here. Example: dates 5,
     * 9, 7 become 9, 7, 5, with lastVoicemail at least 9.
     */
    private void sortVoicemails() {
        // Newest first; also keeps lastVoicemail at the latest date seen
        Collections.sort(this.getVoicemails(), new Comparator<VoicemailItem>() {

            @Override
            public int compare(VoicemailItem lhs, VoicemailItem rhs) {
                long rt = rhs.getDate();
                long lt = lhs.getDate();
                if (lastVoicemail < rt) lastVoicemail = rt;
                if (lastVoicemail < lt) lastVoicemail = lt;
                return Long.valueOf(rt).compareTo(Long.valueOf(lt));
            }
        });
    }

    @Override
    public boolean checkVoicemails() {
        // Incremental fetch since the latest known date; with lastVoicemail still 0 it becomes a
        // full reload.
        return this.loadVoicemails(lastVoicemail, false);
    }

    @Override
    public boolean deleteVoicemail(VoicemailItem... items) {
        try {
            String accountToken = Utils.getAccountToken(this.context);
            if (accountToken == null) {
                Log.e("VoicemailManager", "Error deleting voicemails: Invalid Credentials");
                return false;
            }
            boolean deleted = true;
            for (VoicemailItem item : items) {
                Log.i("VoicemailManager", "Deleting voicemail " + item.getYeloId());
                String url = "https://api.voicebox.example/api/voicemail/delete/" + item.getYeloId();
                String params = String.format("token=%s",
                        URLEncoder.encode(accountToken, "UTF-8"));
                JSONObject json = GalmeVanClient.getInstance().getJSON(new URL(url), params);
                if (GalmeVanClient.isOK(json)) {
                    GalmeVanClient.getInstance().invalidateCache("https://api.voicebox.example/api/voicemail/retrieve");
                    GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().deleteVoicemailFromDatabase(item);
                    this.voicemails.remove(item);
                } else {
                    deleted = false;
                }
            }
            return deleted;
        } catch (Exception e) {
            Log.e("VoicemailManager", "Voicemail Delete: " + e.getMessage(), e);
            return false;
        } finally { 
            this.checkNewVoicemails();
        }
    }

    @Override
    public VoicemailItem findVoicemail(String id) {
        // Case-insensitive match on server id over the live list; a null or empty id logs a
        // warning and returns null.
        if (id != null && id.length() != 0) {
            for (VoicemailItem voicemail : this.voicemails) {
                if (id.equalsIgnoreCase(voicemail.getYeloId())) {
                    return voicemail;
                }
            }
        } else {
            Log.w("VoicemailManager", "Invalid id");
        }
        return null;
    }

    @Override
    public List<VoicemailItem> getVoicemails() {
        return voicemails;
    }

    @Override
    public void init() {
        if (this.context == null) {
            return;
        }
        this.voicemails.clear();
        this.lastVoicemail = 0;
        try {
            YeloSQLLiteOpenHelper helper = GalmeVanApplication.getInstance(this.context).getSqlLiteOpenHelper();
            if (helper != null) {
                this.voicemails.addAll(helper.readVoicemailsFromDatabase());
                this.sortVoicemails();
            }
        } catch (Exception e) {
            Log.e("VoicemailManager", "Voicemail manager init error", e);
            this.events.logError("VoicemailManagerInit", e);
        }
    }

    @Override
    public boolean readAll() {
        Log.i("VoicemailManager", "Setting all voicemail as read");
        try {
            String accountToken = Utils.getAccountToken(this.context);
            if (accountToken == null) {
                Log.e("VoicemailManager", "Error setting  allvoicemail read: Invalid Credentials");
                return false;
            }
            String params = String.format("token=%s", 
                    URLEncoder.encode(accountToken, "UTF-8"));
            // On success the whole list is reloaded from date 0 so read flags come from the
            // server; the return value reflects only this request, not the reload.
            JSONObject json = GalmeVanClient.getInstance().getJSON(new URL("https://api.voicebox.example/api/voicemail/read/all"), params);
            boolean result = GalmeVanClient.isOK(json);
            if (result) {
                GalmeVanClient.getInstance().invalidateCache("https://api.voicebox.example/voicemail/retrieve");
                this.lastVoicemail = 0;
                this.loadVoicemails(0, false);
            }
            return result;
        } catch (Exception e) {
            Log.e("VoicemailManager", "Voicemail Read: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean readVoicemail(String id) {
        Log.i("VoicemailManager", "Setting voicemail as read " + id);
        try {
            String accountToken = Utils.getAccountToken(this.context);
            if (accountToken == null) {
                Log.e("VoicemailManager", "Error setting voicemail read: Invalid Credentials");
                return false;
            }
            String url = "https://api.voicebox.example/api/voicemail/read/" + id;
            String params = String.format("token=%s", 
                    URLEncoder.encode(accountToken, "UTF-8"));
            JSONObject json = GalmeVanClient.getInstance().getJSON(new URL(url), params);
            boolean result = GalmeVanClient.isOK(json);
            if (result) {
                GalmeVanClient.getInstance().invalidateCache("https://api.voicebox.example/voicemail/retrieve");
                for (VoicemailItem voicemail : this.voicemails) {
                    if (voicemail.getYeloId().equals(id)) {
                        voicemail.setRead(true);
                        voicemail.setReadDate(System.currentTimeMillis());
                        GalmeVanApplication.getInstance(this.context).getSqlLiteOpenHelper().updateVoicemailToDatabase(voicemail);
                        break;
                    }
                }
                checkNewVoicemails();
            }
            return result;
        } catch (Exception e) {
            Log.e("VoicemailManager", "Voicemail Read: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public synchronized void sync() {
        if (Utils.getAccountId(context) == null) {
            return;
        }
        if (this.voicemails.size() == 0) {
            this.init();
        }
        try {
            boolean syncVoicemails = Preferences.getBooleanSharedPreference(this.context, "voicemail_sync", true);
            if (Utils.isICS() && (this.voicemails.size() > 0) && syncVoicemails) {
                if (this.voicemailProviderHelper == null) {
                    this.voicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(context);
                }
                List<Voicemail> voicemails = this.voicemailProviderHelper.getAllVoicemails(null, "date", VoicemailProviderHelper.SortOrder.DESCENDING);
                // Iterates a copy because deleteVoicemail and the removal below change the list.
                for (VoicemailItem voicemail : new ArrayList<VoicemailItem>(this.voicemails)) {
                    Voicemail voicemailResult = findVoicemail(voicemails, voicemail.getYeloId());
                    if (voicemailResult != null) {
                        this.pushedVoicemails.add(voicemail.getYeloId());
                    } else if (!this.pushedVoicemails.contains(voicemail.getYeloId())) {
                        // Never seen in the provider, so it was not removed there.
                        continue;
                    }
                    // Pushed earlier but no longer in the provider: deleted on the server, and
                    // locally if that succeeds.
                    if (voicemailResult == null) {
                        Log.i("VoicemailManager", "Deleting voicemail " + voicemail.getYeloId());
                        if (this.deleteVoicemail(voicemail)) {
                            this.voicemails.remove(voicemail);
                            GalmeVanApplication.getInstance(this.context).getSqlLiteOpenHelper().deleteVoicemailFromDatabase(voicemail);
                        }
                    }
                    else if (voicemailResult.isRead() != voicemail.getRead()) {
                        Log.i("VoicemailManager", "Updating voicemail read flag");
                        this.readVoicemail(voicemail.getYeloId());
                        voicemail.setRead(true);
                        voicemail.setReadDate(System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            Log.w("VoicemailManager", "Error syncing voicemails", e);
            this.events.logError("Voicemail Sync Error", e);
        } finally {
            checkNewVoicemails();
        }
     
    }

    @Override
    public void updateVoicemail(VoicemailItem voicemail) {
        if (voicemail == null) {
            return;
        }
        this.newVoicemails = 0;
        for (VoicemailItem vm : this.voicemails) {
            if (voicemail.getId().equals(vm.getId())) {
                vm.setRead(voicemail.getRead());
                vm.setReadDate(voicemail.getReadDate());
                vm.setText(voicemail.getText());
            }
        }
        checkNewVoicemails();
    }

    @Override
    public boolean loadVoicemails(long date) {
        return loadVoicemails(date, false);
    }
    
}
