// The OS's part of the app's runs under Robolectric, the Android host here (not a test): the
// launcher, the surface, the system's permission dialog, the services that the app starts or
// binds, and the app's own activities that it starts, with their results handed back; it prints
// the app's dialogs and notifications. The start and the tests share it.
package com.syvetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.syvetix.bgdownloader.DownloadService;
import com.syvetix.nk.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> launcher;
    public ActivityController<MainActivity> main;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> children = new ArrayList<>();
    private final Map<Activity, Intent> childIntents = new HashMap<>();
    /**
     * One counter serves every service here, so start ids rise across all services together, while
     * Android numbers the starts of each service on its own.
     */
    private int startId;
    private final Set<String> deniedAlways = new HashSet<>();
    private final Set<String> deniedOnce = new HashSet<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private final Set<Dialog> printedDialogs = new HashSet<>();
    private Map<Integer, String> notifications = new HashMap<>();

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

    /**
     * The user denies the permission each time the app asks for it. Always: from the second
     * request on, which is when Android offers it, with "don't ask again", so the system shows no
     * rationale any more.
     */
    public void deny(String permission, boolean always) {
        shadowOf(app).denyPermissions(permission);
        if (always) {
            deniedAlways.add(permission);
        }
    }

    /** The user allows the permission later, as on the app's settings page. */
    public void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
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
        launcher = start(launcherIntent(deeplink)).windowFocusChanged(true);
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

    /** Lets time pass for the app while the OS does its part. */
    public void runOsFor(long millis) throws ClassNotFoundException, InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; passTime(50)) {
            runOs();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities that run, the one in front last. */
    private List<ActivityController<? extends Activity>> activities() {
        List<ActivityController<? extends Activity>> running = new ArrayList<>();
        if (launcher != null && !launcher.get().isDestroyed()) {
            running.add(launcher);
        }
        if (main != null) {
            running.add(main);
        }
        running.addAll(children);
        return running;
    }

    /**
     * The system's permission dialog, an activity that pauses the one that asked, answers its
     * request: what is granted is allowed, the rest denied.
     */
    private void answerPermissionRequest(Intent request) {
        for (ActivityController<? extends Activity> controller : activities()) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked == null || answered.put(activity, asked) == asked) {
                continue;
            }
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                String permission = asked.requestedPermissions[i];
                results[i] = app.checkSelfPermission(permission);
                boolean denied = results[i] != PackageManager.PERMISSION_GRANTED;
                boolean forGood = denied && deniedAlways.contains(permission) && !deniedOnce.add(permission);
                if (denied) {
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !forGood);
                }
                System.out.println("[host] permission dialog " + permission + ": "
                        + (!denied ? "allowed" : forGood ? "denied, don't ask again" : "denied"));
            }
            controller.pause();
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            controller.resume();
            return;
        }
    }

    /** The dialog that shows, the latest first; null when none shows. */
    public static AlertDialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The buttons of a dialog that show. */
    public static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** Prints each dialog that the app shows since the last call, and its notifications that changed. */
    private void printDialogsAndNotifications() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && printedDialogs.add(dialog)) {
                StringBuilder line = new StringBuilder("[host] dialog \"" + shadowOf((AlertDialog) dialog).getMessage() + "\"");
                for (Button button : buttons((AlertDialog) dialog)) {
                    line.append(" [").append(button.getText()).append("]");
                }
                System.out.println(line);
            }
        }
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            now.put(posted.getId(), "\"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        for (Map.Entry<Integer, String> notice : now.entrySet()) {
            String before = notifications.get(notice.getKey());
            if (!notice.getValue().equals(before)) {
                System.out.println("[host] notification " + notice.getKey() + (before == null ? " posted " : " changed ") + notice.getValue());
            }
        }
        for (Map.Entry<Integer, String> notice : notifications.entrySet()) {
            if (!now.containsKey(notice.getKey())) {
                System.out.println("[host] notification " + notice.getKey() + " removed " + notice.getValue());
            }
        }
        notifications = now;
    }

    /** An intent as text, with the intents and uris among its extras. */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toUri(0));
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? Set.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Intent) {
                text.append(" ").append(key).append("=[").append(describe((Intent) value)).append("]");
            } else if (value instanceof Uri) {
                text.append(" ").append(key).append("=").append(value);
            }
        }
        return text.toString();
    }

    /**
     * Runs the main looper, then the services that were started, then the app's own activities that
     * were started and the permission requests; when one of those has finished, its result
     * goes back to the game activity. An activity of another app covers the app's until the user
     * comes back. Then it prints what the app shows.
     */
    public void runOs() throws ClassNotFoundException {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Any started intent without extras is skipped, so a startService call with a bare
            // intent never reaches onStartCommand in this host, unlike Android, which delivers it.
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
            // The flags are always 0 here, never the redelivery or retry flags that Android may
            // pass when it restarts a service.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; idle()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answerPermissionRequest(intent);
                continue;
            }
            ComponentName component = intent.resolveActivity(app.getPackageManager());
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("[host] started outside the app: " + describe(intent));
                List<ActivityController<? extends Activity>> running = activities();
                if (!running.isEmpty()) {
                    ActivityController<? extends Activity> front = running.get(running.size() - 1);
                    // The covering activity never waits for the user here: the front activity is
                    // stopped and at once restarted and resumed, whereas on a device it stays
                    // stopped until the user comes back.
                    front.pause().stop();
                    idle();
                    front.restart().resume();
                }
                continue;
            }
            if (main == null && component.getClassName().equals(MainActivity.class.getName())) {
                // the launcher opens the game activity and finishes
                launcher.pause();
                main = Robolectric.buildActivity(MainActivity.class, intent).setup();
                launcher.stop().destroy();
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
        printDialogsAndNotifications();
    }
}
