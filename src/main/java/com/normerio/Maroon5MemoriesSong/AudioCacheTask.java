package com.normerio.Maroon5MemoriesSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IntentService that AudioCacheService's workers share. Requests run one at a time on the
 * worker thread; a CANCEL is handled in onStartCommand on the main thread, so it reaches the
 * request of the same id while that runs or waits. Results go out as local broadcasts, named by
 * the service's prefix, "broadcast." and the result, with the request's extras.
 */
abstract class AudioCacheTask extends IntentService
{
	private final String prefix;
	/**
	 * The extra that names what a request works on, and so what a CANCEL stops.
	 */
	private final String idExtra;
	/**
	 * True for the services that AudioCacheService starts with startForegroundService, which must
	 * enter the foreground.
	 */
	private final boolean foreground;
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	AudioCacheTask(String name, String idExtra, boolean foreground)
	{
		super(name);
		this.prefix = "com.normerio.Maroon5MemoriesSong." + name + ".";
		this.idExtra = idExtra;
		this.foreground = foreground;
	}

	abstract void handle(Intent request);

	@Override
	public void onCreate()
	{
		super.onCreate();
		if(foreground == true)
			startForeground(R.id.audio_cache_task_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
	}
	final boolean isCancelled(Intent request)
	{
		return cancelled.contains(String.valueOf(request.getStringExtra(idExtra)));
	}
	final void broadcast(String result, Intent request)
	{
		Intent intent = new Intent(prefix + "broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(request.getExtras() != null)
			intent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && (prefix + "action.CANCEL").equals(intent.getAction()) == true)
			cancelled.add(String.valueOf(intent.getStringExtra(idExtra)));
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		// A CANCEL is queued behind the request it stops, so that request is done by now.
		if((prefix + "action.CANCEL").equals(intent.getAction()) == true)
			cancelled.remove(String.valueOf(intent.getStringExtra(idExtra)));
		else
			handle(intent);
	}
}
