package info.nornevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import info.nornevik.core.service.TransitService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Robolectric as the app's host: it does the system's part that Robolectric leaves out. It binds
 * TransitService for every client, runs the services the app starts (one instance per class, as
 * the system keeps them), and brings up each activity the app starts in place of the current one.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<? extends Activity> controller;
    private int startId;

    public Host() {
        // a new process: the support library's LocalBroadcastManager holds no receivers of an earlier test's screens
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the system creates the manifest's content providers when the app's process starts
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<TransitService> transit = Robolectric.buildService(TransitService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransitService.class), transit.get().onBind(new Intent()));
    }

    /** The activity on screen. */
    public Activity activity() {
        return controller == null ? null : controller.get();
    }

    /** Starts the activity the intent names, as the launcher or another app would. */
    public Activity launch(Intent intent) {
        if (controller != null) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            } else {
                controller.pause().stop();
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return controller.get();
    }

    /**
     * Brings up the activity that the current one started for a result over it, as a dialog over
     * its caller: choose() works it, then its result goes back to the caller, which resumes.
     */
    public <T extends Activity> void forResult(Class<T> cls, Consumer<T> choose) {
        Activity caller = activity();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (!cls.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("started " + started);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        ActivityController<T> dialog = Robolectric.buildActivity(cls, started).setup();
        choose.accept(dialog.get());
        shadowOf(caller).receiveResult(started, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
        dialog.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
    }

    /**
     * Lets the app run until done() holds or the time is up: the main looper is idled, started
     * services run and started activities come up. Returns whether done() held.
     */
    public boolean run(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return done.getAsBoolean();
    }

    /** One round of the host's work. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        // a service that stopped itself goes before the starts that came after, which make a new one
        for (Map.Entry<String, ServiceController<? extends Service>> e : new HashMap<>(services).entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                e.getValue().destroy();
                services.remove(e.getKey());
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            launch(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
                // as the system does, the first start follows onCreate before anything onCreate posted
                service.get().onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The texts a user sees on the current screen, one per line. */
    public String screenText() {
        return text(activity().getWindow().getDecorView());
    }

    /** The texts a user sees in the view, one per line. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            sb.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
