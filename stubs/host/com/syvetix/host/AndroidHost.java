// The OS's part of the app's runs under Robolectric, the Android host here (not a test): the
// launcher, the surface, the services that the app starts or binds, and the app's own activities
// that it starts, with their results handed back. The start and the tests share it.
package com.syvetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syvetix.bgdownloader.DownloadService;
import com.syvetix.nk.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> main;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> children = new ArrayList<>();
    private final Map<Activity, Intent> childIntents = new HashMap<>();
    private int startId;

    public AndroidHost() {
        // as the OS does before the app runs: the app's content providers are created
        for (ProviderInfo provider : providers()) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // one DownloadService, as the OS keeps it, answers both bindService and startService
        ServiceController<DownloadService> downloadService = Robolectric.buildService(DownloadService.class).create();
        services.put(DownloadService.class.getName(), downloadService);
        Intent bind = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), downloadService.get().onBind(bind));
    }

    private ProviderInfo[] providers() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants what the manifest asks for, as a user who accepted every dialog. */
    public void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** A package installed on the device, as another app's. */
    public void install(String packageName) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    public Intent launcherIntent(String deeplink) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (deeplink != null) {
            intent.setData(Uri.parse(deeplink));
        }
        return intent;
    }

    /** Starts the launcher activity, and the game activity that it opens once it has the focus. */
    public MainActivity launch(String deeplink) throws ReflectiveOperationException {
        startLauncher(deeplink);
        return startGame();
    }

    public ActivityController<? extends Activity> startLauncher(String deeplink) throws ClassNotFoundException {
        ActivityController<? extends Activity> launcher = start(launcherIntent(deeplink)).windowFocusChanged(true);
        idle();
        return launcher;
    }

    /** Starts the game activity with the intent that the launcher started. */
    public MainActivity startGame() {
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return main.get();
    }

    public ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The surface of the Unity view is created and takes the given size. */
    public void surfaceChanged(int width, int height) {
        SurfaceView surface = main.get().findViewById(app.getResources().getIdentifier("unitySurfaceView", "id", app.getPackageName()));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /** The importance that the OS gives the app's process. */
    public void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    public void toBackgroundAndBack() {
        main.pause().stop();
        idle();
        main.restart().resume();
        idle();
    }

    /** What the app logged under tag, oldest first. */
    public static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> lines.add(item.msg));
        return lines;
    }

    /** The results that plug-ins handed back to the core under callbackId, oldest first. */
    public static List<JSONObject> pluginCallbacks(int callbackId) throws JSONException {
        List<JSONObject> results = new ArrayList<>();
        String prefix = "plugin callback " + callbackId + " [";
        for (String line : log("INTL")) {
            if (line.startsWith(prefix)) {
                results.add(new JSONObject(line.substring(line.indexOf("] ") + 2)));
            }
        }
        return results;
    }

    /** Lets time pass for the app, on its clock (which Robolectric keeps) and on the wall clock. */
    public static void passTime(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, then the services that were started, then the app's own activities that
     * were started; when one of those has finished, its result goes back to the game activity.
     */
    public void runOs() throws ClassNotFoundException {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getExtras() == null) {
                // Robolectric records bindService as a start too; the app's starts carry extras
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; idle()) {
            ComponentName component = intent.resolveActivity(app.getPackageManager());
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("[host] started outside the app: " + intent.toUri(0));
                continue;
            }
            main.pause();
            ActivityController<? extends Activity> child = start(intent);
            children.add(child);
            childIntents.put(child.get(), intent);
        }
        for (ActivityController<? extends Activity> child : new ArrayList<>(children)) {
            Activity activity = child.get();
            if (activity.isFinishing()) {
                children.remove(child);
                child.pause().stop().destroy();
                try {
                    shadowOf(main.get()).receiveResult(childIntents.remove(activity),
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: nothing to hand back
                }
                main.resume();
                idle();
            }
        }
    }
}
