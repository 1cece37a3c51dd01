/*
 * Drives the home-screen widget. onUpdate rebuilds every instance, either as a mode-selection
 * prompt or, once a mode is selected, as the client layout whose list is served by
 * ClientWidgetService. The client layout wires its buttons to the main activity, with logout or
 * settings extras, and to a custom refresh broadcast that onReceive turns into a full onUpdate.
 * updateWidgets lets the rest of the app refresh the list data and rebuild the widgets; it uses
 * the widget ids stored by the last onUpdate.
 */
package com.galmevan.android.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.galmevan.android.R;
import com.galmevan.android.ui.LoginWizardActivity;
import com.galmevan.android.utils.Utils;

public class GalmeVanWidgetProvider extends AppWidgetProvider {

    /**
     * Ids from the last onUpdate, read by updateWidgets; null until onUpdate has run in this
     * process.
     */
    private static int[] APP_WIDGETS_IDS;
	
	@SuppressLint("NewApi")
	private static RemoteViews getClientWidget(Context context, int appWidgetId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_client);

		Intent intentClick = new Intent(context, Utils.getMainActivityClass(context));
		// Intents to the same activity that differ only in extras would match each other, and
		// FLAG_UPDATE_CURRENT would overwrite one with another. A request code from
		// Utils.getNewIntentId keeps them apart as long as the codes differ.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widgetLogo, pendingIntent);

		Intent intentLogout = new Intent(context, Utils.getMainActivityClass(context));
		Bundle data = new Bundle();
		data.putBoolean("logout", true);
		intentLogout.putExtras(data);
		pendingIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), intentLogout, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widgetLogout, pendingIntent);

		Intent intentSettings = new Intent(context, Utils.getMainActivityClass(context));
		data = new Bundle();
		data.putBoolean("settings", true);
		intentSettings.putExtras(data);
		pendingIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), intentSettings, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widgetSettings, pendingIntent);

		// Refresh is a broadcast back to this provider, handled in onReceive.
		Intent refreshIntent = new Intent("com.galmevan.android.widget.YELO_WIDGET_UPDATE").setClass(context, GalmeVanWidgetProvider.class);
		pendingIntent = PendingIntent.getBroadcast(context, Utils.getNewIntentId(), refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widgetRefresh, pendingIntent);

		final Intent serviceIntent = new Intent(context, ClientWidgetService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// make the intent unique per widget so each gets its own factory
		serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// Any failure here is logged and the widget is still returned, without a working list.
		try {
			rv.setRemoteAdapter(R.id.listView, serviceIntent);
			Intent templateIntent = new Intent(context, Utils.getMainActivityClass(context));
			// Rows supply only extras through their fill-in intents; this template gives them the
			// main activity as target.
			PendingIntent templatePendingIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.listView, templatePendingIntent);
		} catch (Throwable t) {
			Log.e("Widget", "Error client widget", t);
		}

        // Fills the shared row list right away, before the host asks the factory for rows.
        ClientWidgetListProvider.populateListItem(context);

		return rv;
	}
	
	/**
	 * Label sent with analytics events: Select until a mode is chosen, then Host or Client.
	 */
	private String getMode(Context context){
		String mode = "Select";
		if (Utils.isModeSelected(context)) {
			mode = Utils.isHostMode(context) ? "Host" : "Client";
		}
		return mode;
	}

	/**
	 * The whole layout is one tap target that opens the login wizard.
	 */
	private static RemoteViews getModeSelectWidget(Context context, int appWidgetId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_mode_select);

		Intent intentClick = new Intent(context, LoginWizardActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				Utils.getNewIntentId(),
				intentClick,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
		rv.setOnClickPendingIntent(R.id.widgetModeSelectLayout, pendingIntent);

		return rv;
	}

	private static RemoteViews updateWidgetView(Context context, int appWidgetId) {
		if (!Utils.isModeSelected(context)) {
			return getModeSelectWidget(context, appWidgetId);
		} else {
			return getClientWidget(context, appWidgetId);
		}
	}

	@SuppressLint("NewApi")
	public static void updateWidgets(Context context){

        // Any failure here is logged, and the broadcast below is still sent.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.notifyAppWidgetViewDataChanged(APP_WIDGETS_IDS, R.id.listView);
        }catch (Throwable t){
            Log.e("Widget", "Error updating widget", t);
        }

		// This broadcast makes onReceive rebuild every instance of this widget; it names the
		// provider, as a receiver in the manifest gets no implicit broadcast.
		context.sendBroadcast(new Intent("com.galmevan.android.widget.YELO_WIDGET_UPDATE").setClass(context, GalmeVanWidgetProvider.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Utils.events.logEvent("Yelo Widget Deleted", "mode", getMode(context));
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Utils.events.logEvent("Yelo Widget Disabled", "mode", getMode(context));
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		Utils.events.logEvent("Yelo Widget Enabled", "mode", getMode(context));
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class handles the standard widget actions first; only the custom refresh action
		// is added here.
		super.onReceive(context, intent);
		if ("com.galmevan.android.widget.YELO_WIDGET_UPDATE".equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context.getPackageName(), GalmeVanWidgetProvider.class.getName());
			// The refresh covers every placed instance of this provider, not just the one whose
			// button was tapped.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Stored for updateWidgets.
        APP_WIDGETS_IDS = appWidgetIds;
		for (int appWidgetId : appWidgetIds) {
            // Each step has its own try block, so a failure on one widget stops neither the second
            // update nor the remaining widgets.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, null);
            } catch (Exception e) {
                Log.e("GalmeVanWidgetProvider", "updateAppWidget null", e);
            }
            try {
                RemoteViews rv = updateWidgetView(context, appWidgetId);
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            } catch (Exception e) {
                Log.e("GalmeVanWidgetProvider", "updateAppWidget", e);
            }
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
