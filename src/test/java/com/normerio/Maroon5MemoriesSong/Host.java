package com.normerio.Maroon5MemoriesSong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part of running the app under Robolectric, which only records startService and
 * bindService: it runs each started service in one instance per service, as Android keeps it,
 * hands AudioCacheService's binder to bindings, and records local broadcasts.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	Host() throws ReflectiveOperationException
	{
		// Android starts each app in a new process; here an earlier test's local broadcast receivers
		// and registered caches would stay.
		for(Field process : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
				AudioCacheService.class.getDeclaredField("caches")})
		{
			process.setAccessible(true);
			process.set(null, null);
		}
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class, controller);
		cache = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cache.onBind(null));
	}

	/** Starts the intent's service as Android would, creating it on its first start. */
	void start(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Robolectric records a binding among the started services too: the screens' binding is the
		// one intent to AudioCacheService without an action, which all its starts carry.
		if(type == AudioCacheService.class && intent.getAction() == null)
			return;
		if(services.containsKey(type) == false)
			services.put(type, Robolectric.buildService(type).create());
		services.get(type).get().onStartCommand(intent, 0, ++startId);
	}

	/** Runs the started services and the main looper until done holds; fails after 10 s. */
	void runUntil(Callable<Boolean> done) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		while(true)
		{
			for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
			if(done.call() == true)
				return;
			if(System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Records the local broadcasts of these actions, in order. */
	List<Intent> record(String... actions)
	{
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for(String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Runs until a recorded broadcast's action ends with the suffix, and takes it from the record. */
	Intent await(final List<Intent> received, final String suffix) throws Exception
	{
		final Intent[] found = new Intent[1];
		runUntil(() -> {
			for(Intent intent : received)
				if(found[0] == null && intent.getAction().endsWith(suffix) == true)
					found[0] = intent;
			return received.remove(found[0]);
		});
		return found[0];
	}
}
