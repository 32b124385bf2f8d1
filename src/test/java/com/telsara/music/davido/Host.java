package com.telsara.music.davido;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part that Robolectric leaves out: the services the app starts and binds run, one
 * instance each, a service that stopped itself is destroyed, and the work of IntentService workers
 * and AsyncTasks is let finish before the main looper is idled.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private int startId;
    ActivityController<? extends Activity> controller;

    Host() {
        // Robolectric resets the framework's static state between tests, but not the support
        // library's: each test gets a LocalBroadcastManager of its own.
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Media of every data source lasts 2 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // The screen binds AudioService, the only service the app binds: its binder answers the binds.
        AudioService player = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The running instance, created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /**
     * The screen of the manifest's launcher, started and shown.
     */
    Activity launch() throws Exception {
        controller = StartApp.launch();
        run();
        return controller.get();
    }

    /**
     * A configuration change: the screen is made anew and binds again to the running services.
     */
    Activity recreate() throws Exception {
        controller.recreate();
        run();
        return controller.get();
    }

    /**
     * Delivers every started intent to its service and lets all work finish, until none is left.
     */
    void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private void idle() throws Exception {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
                if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioService)) {
                    service.onDestroy();
                    services.remove(service.getClass().getName());
                }
            }
            while (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                Thread.sleep(5);
                busy = true;
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Long-presses row index of the screen's list and picks the context menu item with title.
     */
    static MenuItem contextMenuItem(Activity activity, int index, String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu item " + title);
    }
}
