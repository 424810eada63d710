package com.cyletra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyletra.starplayer.SPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part around the app under Robolectric: storage mounted, the media library over a folder,
 * permissions granted when asked, and the activities and the service that the app starts or binds created,
 * started and connected as Android would, with results handed back to the caller.
 */
public class Host {
	public static final String SVC_ACTION = "com.cyletra.starplayer.STARPLAYERSVC";
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> stack = new ArrayList<Activity>();
	public SPService service;
	private ServiceController<SPService> svc;
	private int startId;
	private final Map<Activity, ActivityController<? extends Activity>> ctl = new HashMap<>();
	private final Map<Activity, Object[]> callers = new HashMap<>();
	private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	public Host(File music) {
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);	// as Android: only a lost service disconnects
		MediaProvider.root = music;
		MediaProvider.scanned.clear();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// a device's music volume starts above 0 (Robolectric's stream starts at 0 and never raises from there)
		((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE))
				.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
	}

	/** what the launcher does: the app's MAIN/LAUNCHER activity, started fresh */
	public Activity launch() {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		return start(i.setComponent(app.getPackageManager().resolveActivity(i, 0).getComponentInfo().getComponentName()), null, 0);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent i, Activity caller, int request) {
		if (i.getComponent() == null)	// resolved as the system does, the content's type asked of its provider
			i.setComponent(app.getPackageManager().resolveActivity(new Intent(i).setDataAndType(i.getData(), i.resolveType(app)), 0)
					.getComponentInfo().getComponentName());
		Class<? extends Activity> c;
		try {
			c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity top = top();
		ActivityController<? extends Activity> a = Robolectric.buildActivity(c, i).create();
		ctl.put(a.get(), a);
		if (caller != null) callers.put(a.get(), new Object[] {caller, request});
		stack.add(a.get());
		serveServices();
		a.start().postCreate(null).resume().visible();
		if (top != null && !top.isFinishing()) ctl.get(top).pause().stop();
		serve();
		return a.get();
	}

	/** another app opens song n of the library; on a fresh start the list manager comes up over it: back out of it */
	public Activity open(int song, long ms) {
		start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://media/external/audio/media/" + song)), null, 0);
		run(ms);
		top().onBackPressed();
		run(300);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** runs the app for ms of real time, the main looper's clock kept with the wall clock */
	public void run(long ms) {
		long last = System.currentTimeMillis(), end = last + ms;
		for (long now = last; ; now = System.currentTimeMillis()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			serve();
			if (now >= end) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** one round of the system's work: permissions, services, started and finished activities */
	public void serve() {
		shadowOf(Looper.getMainLooper()).idle();
		for (int k = stack.size() - 1; k >= 0; k--) {	// the screen on top is the one that asks
			Activity a = stack.get(k);
			ShadowActivity s = shadowOf(a);
			ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
			if (r != null && answered.add(r)) {
				shadowOf(app).grantPermissions(r.requestedPermissions);
				int[] granted = new int[r.requestedPermissions.length];
				java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
				a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
			}
			ShadowActivity.IntentForResult f;
			while ((f = s.getNextStartedActivityForResult()) != null) {
				shadowOf(app).getNextStartedActivity();
				if (f.intent.getComponent() != null && f.intent.getComponent().getPackageName().equals(app.getPackageName())
						&& !cleared(f.intent))
					start(f.intent, a, f.requestCode);
			}
		}
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())
					&& !cleared(i))
				start(i, null, 0);
		serveServices();
		for (Activity a : new ArrayList<Activity>(stack))
			if (a.isFinishing()) finish(a);
	}

	/** CLEAR_TOP to a screen in the stack: back to that one, no new one */
	private boolean cleared(Intent i) {
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			for (Activity a : stack)
				if (a.getComponentName().equals(i.getComponent())) return true;
		return false;
	}

	private void finish(Activity a) {
		boolean wasTop = a == top();
		stack.remove(a);
		ctl.remove(a).pause().stop().destroy();
		Object[] c = callers.remove(a);
		Activity back = top();
		if (c != null && ((Activity) c[0]).equals(back))
			shadowOf(back).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		if (wasTop && back != null && !back.isFinishing())
			ctl.get(back).restart().start().resume();
	}

	private void serveServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (svc == null) {
				svc = Robolectric.buildService(SPService.class, i).create();
				service = svc.get();
				Intent bind = new Intent(SVC_ACTION).setPackage(app.getPackageName());
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
						new ComponentName(app, SPService.class), service.onBind(bind));
			}
			svc.withIntent(i).startCommand(0, ++startId);
		}
		if (svc != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(service).isStoppedBySelf())) {
			svc.destroy();
			svc = null;
			service = null;
		}
	}

	/** the app's singletons as a new process has them */
	private static void newProcess() {
		try {
			for (Class<?> c : new Class<?>[] {com.cyletra.analyzer.SMIAnalyzer.class, com.cyletra.analyzer.SLAnalyzer.class,
					com.cyletra.starplayer.SecurityManager.class, com.cyletra.global.Study.class}) {
				java.lang.reflect.Field f = c.getDeclaredField(c == com.cyletra.global.Study.class ? "std" : "instance");
				java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
				f.setAccessible(true);
				k.setAccessible(true);
				f.set(null, k.newInstance());
			}
			java.lang.reflect.Field f = com.cyletra.global.SPContentStore.class.getDeclaredField("std");
			f.setAccessible(true);
			f.set(null, null);
			f = com.cyletra.starmp.StarEQ.class.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the device's equalizer: an unset band level answered in a short as Android does (Robolectric writes 4 bytes) */
	@org.robolectric.annotation.Implements(android.media.audiofx.Equalizer.class)
	public static class Equalizer extends org.robolectric.shadows.ShadowEqualizer {
		@Override
		protected java.util.Optional<java.nio.ByteBuffer> getDefaultParameter(java.nio.ByteBuffer p) {
			if (p.duplicate().order(java.nio.ByteOrder.nativeOrder()).getInt(0) == android.media.audiofx.Equalizer.PARAM_BAND_LEVEL)
				return java.util.Optional.of(java.nio.ByteBuffer.allocate(2));
			return super.getDefaultParameter(p);
		}
	}

	/** the process ends: activities and the service destroyed */
	public void close() {
		for (int i = stack.size() - 1; i >= 0; i--)
			ctl.get(stack.get(i)).pause().stop().destroy();
		stack.clear();
		if (svc != null) svc.destroy();
		svc = null;
		service = null;
	}

	/** the texts the screen shows, in view order */
	public static List<String> texts(View v) {
		List<String> l = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) return l;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			l.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				l.addAll(texts(((ViewGroup) v).getChildAt(k)));
		return l;
	}
}
