// The app's start under Robolectric, the Android host here (not a test). It launches the app as
// the OS would, takes it to the background and back, then runs the calls given on its command
// line the way Unity scripts and the INTL core call Java, by name, and the user's part: answers to
// permission requests, presses in dialogs and views. Usage: README.
package com.syvetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.fenvitix.api.INTLSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class AppStart {
    private final Map<String, Object> instances = new HashMap<>();
    private Object last;

    public static void main(String[] args) {
        HostRunner.main(AppStart.class, args);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (!line.contains("/LifecycleMonitor:")) {
                    super.println(line);
                }
            }
        };
        List<String> args = HostRunner.args();
        String size = option(args, "--size", "1920x1080");
        String deeplink = option(args, "--deeplink", null);
        String newIntent = option(args, "--new-intent", null);

        AndroidHost host = new AndroidHost();
        host.grantManifestPermissions();
        for (String denied; (denied = option(args, "--deny", null)) != null; ) {
            host.deny(denied, false);
        }
        for (String denied; (denied = option(args, "--deny-always", null)) != null; ) {
            host.deny(denied, true);
        }
        System.out.println("[host] launching" + (deeplink == null ? "" : " with " + deeplink));
        host.startLauncher(deeplink);
        host.runOs();

        boolean gameStarted = false;
        for (int i = 0; ; ) {
            if (!gameStarted && host.main != null) {
                // the launcher has opened the game activity
                gameStarted = true;
                String[] wh = size.split("x");
                host.surfaceChanged(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                if (newIntent != null) {
                    System.out.println("[host] new intent " + newIntent);
                    host.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(newIntent)));
                }
                System.out.println("[host] to the background and back");
                host.toBackgroundAndBack();
                host.runOs();
            }
            if (i == args.size()) {
                break;
            }
            String directive = args.get(i++);
            List<String> values = new ArrayList<>();
            while (i < args.size() && !args.get(i).startsWith("--")) {
                // $FILES: the app's external files folder
                values.add(args.get(i++).replace("$FILES", host.app.getExternalFilesDir(null).getPath()));
            }
            if (directive.equals("--wait")) {
                host.runOsFor((long) (Double.parseDouble(values.get(0)) * 1000));
            } else if (directive.equals("--background")) {
                // Only the game activity is paused and stopped; the app's own started activities
                // that still run stay resumed, while Android stops every activity of an app that
                // goes to the background.
                host.main.pause().stop();
                host.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            } else if (directive.equals("--foreground")) {
                host.main.restart().resume();
                host.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            } else if (directive.equals("--push")) {
                // a file put on the device, in the app's external files folder
                File source = new File(values.get(0));
                Files.copy(source.toPath(), new File(host.app.getExternalFilesDir(null), source.getName()).toPath());
            } else if (directive.equals("--grant")) {
                System.out.println("[host] the user allows " + values.get(0));
                host.grant(values.get(0));
            } else if (directive.equals("--press")) {
                press(values.get(0), host);
            } else if (directive.equals("--install")) {
                host.install(values.get(0));
            } else if (directive.equals("--battery")) {
                // the OS's sticky battery broadcast: level and status (2 charging, 3 discharging, 5 full)
                host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra("level", Integer.parseInt(values.get(0))).putExtra("status", Integer.parseInt(values.get(1))));
            } else if (directive.equals("--page")) {
                // a web page's script calls its JavaScript object: --page NAME METHOD ARG
                WebView web = webView(INTLSDK.getActivityCur().getWindow().getDecorView());
                Object bridge = shadowOf(web).getJavascriptInterface(values.get(0));
                bridge.getClass().getMethod(values.get(1), String.class).invoke(bridge, values.get(2));
            } else if (directive.equals("--intent")) {
                // another app starts one of this app's activities: --intent CLASS [URI] [KEY=VALUE ...]
                Intent intent = new Intent().setClassName(host.app, values.get(0)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (String value : values.subList(1, values.size())) {
                    String key = value.substring(0, Math.max(0, value.indexOf('=')));
                    String extra = value.substring(value.indexOf('=') + 1);
                    if (value.contains("://")) {
                        intent.setData(Uri.parse(value));
                    } else if (extra.matches("-?\\d+")) {
                        intent.putExtra(key, Integer.parseInt(extra));
                    } else {
                        intent.putExtra(key, extra);
                    }
                }
                host.app.startActivity(intent);
            } else if (directive.equals("--call")) {
                System.out.println("[host] call " + String.join(" ", values));
                Object value = last = call(values.get(0), values.subList(1, values.size()), host);
                System.out.println("[host] => " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
            } else {
                throw new IllegalArgumentException("unknown directive " + directive);
            }
            host.runOs();
        }
    }

    /** Presses the shown dialog's button with that text, else clicks the current activity's view with that id name. */
    private static void press(String text, AndroidHost host) {
        AlertDialog dialog = AndroidHost.shownDialog();
        System.out.println("[host] press " + text);
        if (dialog != null) {
            for (Button button : AndroidHost.buttons(dialog)) {
                if (button.getText().toString().equals(text)) {
                    button.performClick();
                    return;
                }
            }
            throw new IllegalArgumentException("the dialog has no button " + text);
        }
        View view = INTLSDK.getActivityCur().findViewById(host.app.getResources().getIdentifier(text, "id", host.app.getPackageName()));
        if (view == null) {
            throw new IllegalArgumentException("no dialog shows, and the activity has no view " + text);
        }
        view.performClick();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String option(List<String> args, String name, String defaultValue) {
        int i = args.indexOf(name);
        if (i < 0) {
            return defaultValue;
        }
        args.remove(i);
        return args.remove(i);
    }

    /**
     * target is Class#method for a static method, Class(arg,...)#method for one on an instance
     * made with those constructor arguments (kept for later calls with the same target), $#method
     * for one on what the last call returned, and method may name its parameter types, as in
     * getConfig(String,int).
     */
    private Object call(String target, List<String> args, AndroidHost host) throws Exception {
        String type = target.substring(0, target.indexOf('#'));
        String method = target.substring(target.indexOf('#') + 1);
        Object instance = null;
        if (type.equals("$")) {
            instance = last;
            type = last.getClass().getName();
        } else if (!type.contains("(")) {
            try {
                // a Kotlin object: its methods are called on its INSTANCE
                instance = Class.forName(type).getField("INSTANCE").get(null);
            } catch (NoSuchFieldException notAnObject) {
                // static methods only
            }
        }
        int paren = type.indexOf('(');
        if (paren >= 0) {
            String className = type.substring(0, paren);
            String ctorArgs = type.substring(paren + 1, type.length() - 1);
            instance = instances.get(type);
            if (instance == null) {
                instance = invoke(Class.forName(className).getConstructors(), null,
                        ctorArgs.isEmpty() ? List.of() : Arrays.asList(ctorArgs.split(",")), host);
                instances.put(type, instance);
            }
            type = className;
        }
        String name = method.contains("(") ? method.substring(0, method.indexOf('(')) : method;
        List<Method> methods = new ArrayList<>();
        for (Method m : Class.forName(type).getMethods()) {
            String signature = name + "(" + String.join(",", Arrays.stream(m.getParameterTypes()).map(Class::getSimpleName).toList()) + ")";
            if (m.getName().equals(name) && (!method.contains("(") || signature.equals(method))
                    && (instance != null || Modifier.isStatic(m.getModifiers()))) {
                methods.add(m);
            }
        }
        return invoke(methods.toArray(new Method[0]), instance, args, host);
    }

    /** Calls the first of the candidates whose parameters the arguments convert to. */
    private static Object invoke(Executable[] candidates, Object instance, List<String> args, AndroidHost host) throws Exception {
        List<Executable> sorted = new ArrayList<>(Arrays.asList(candidates));
        // text stays text where an overload takes it
        sorted.sort(Comparator.comparingLong(e -> -Arrays.stream(e.getParameterTypes()).filter(t -> t == String.class).count()));
        for (Executable candidate : sorted) {
            Object[] values = convert(candidate.getParameterTypes(), args, host);
            if (values == null) {
                continue;
            }
            return candidate instanceof Method
                    ? ((Method) candidate).invoke(instance, values)
                    : ((Constructor<?>) candidate).newInstance(values);
        }
        throw new NoSuchMethodException("nothing takes " + args);
    }

    /**
     * Activity and Context parameters take the current activity and interfaces a callback that
     * prints its calls, without an argument; the others take the next argument: text as given,
     * numbers and booleans converted, bytes as UTF-8, a JSON object for a map or a parameter
     * object. Null when the arguments don't fit.
     */
    private static Object[] convert(Class<?>[] types, List<String> args, AndroidHost host) {
        Object[] values = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (t.isAssignableFrom(Activity.class)) {
                    Activity current = INTLSDK.getActivityCur();
                    values[i] = current != null ? current : host.main.get();
                } else if (t.isAssignableFrom(Context.class)) {
                    values[i] = host.main.get();
                } else if (t.isInterface() && !Map.class.isAssignableFrom(t) && t != CharSequence.class) {
                    values[i] = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (proxy, m, a) -> {
                        if (m.getDeclaringClass() == Object.class) {
                            return m.getName().equals("toString") ? t.getName() : m.invoke(t, a);
                        }
                        System.out.println("[host] " + t.getSimpleName() + "." + m.getName() + (a == null ? "()" : Arrays.toString(a)));
                        return null;
                    });
                } else {
                    values[i] = value(t, args.get(next++));
                }
            }
        } catch (RuntimeException | ReflectiveOperationException | org.json.JSONException e) {
            return null;
        }
        return next == args.size() ? values : null;
    }

    private static Object value(Class<?> t, String text) throws ReflectiveOperationException, org.json.JSONException {
        if (t == String.class) return text;
        if (t == int.class || t == Integer.class) return Integer.parseInt(text);
        if (t == long.class || t == Long.class) return Long.parseLong(text);
        if (t == double.class || t == Double.class) return Double.parseDouble(text);
        if (t == float.class || t == Float.class) return Float.parseFloat(text);
        if (t == boolean.class || t == Boolean.class) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException(text);
            return Boolean.parseBoolean(text);
        }
        if (t == byte[].class) return text.getBytes(StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(text);
        if (Map.class.isAssignableFrom(t)) {
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
        Object object = t.getConstructor().newInstance();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Field field = t.getField(key);
            field.set(object, value(field.getType(), json.getString(key)));
        }
        return object;
    }
}
