package com.quadefen.ximaindustryapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.felhr.usbserial.UsbSerialDevice;
import com.quadefen.ximaindustryapp.services.BluetoothService;
import com.quadefen.ximaindustryapp.services.UsbService;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host's part for the app under Robolectric, and no more: it grants the
 * permissions a user grants, has location on, binds and starts the app's services, starts the
 * activities the app starts (finishing those that finish), keeps the running-task list the app
 * reads, and lets the main looper run with the clock moving while other threads (network, YModem)
 * work. Intents for other apps (browser, dialer, installer) are kept in {@link #external}.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, Service> services = new IdentityHashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new IdentityHashMap<>();
    /** false while the user has not answered the permission dialog yet: requests wait until it is true */
    public boolean answerPermissions = true;
    /** set to print each screen (and save its picture under this folder) as it is reached */
    public File screens;
    private Object shown;
    private int shots;

    static {
        // Retrofit answers on the main thread only where it sees Android's VM name, as on a phone;
        // elsewhere its callbacks run on OkHttp's threads. Its platform is chosen once per sandbox.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public AppHost() {
        // a new app process: no service bound, no port open, the drive's far end unplugged
        Utils.usbService = null;
        Utils.bluetoothService = null;
        Utils.usb_device_connected_status = true;
        Utils.OFFLINE_MODE = false;
        Utils.password_check = 0;
        Utils.password_user = 0;
        Utils.password_default = 0;
        Utils.MONITORING_COMMAND_STATUS = Utils.MONITORING_MODE_NONE;
        Utils.programming = false;
        Utils.program_started = false;
        UsbService.SERVICE_CONNECTED = false;
        UsbService.serialPort = null;
        UsbSerialDevice.farEnd = null;
        // FileProvider keeps the roots it read (each test has its own files folder)
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // unbinding doesn't call onServiceDisconnected on a phone
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        for (Class<? extends Service> cls : List.of(UsbService.class, BluetoothService.class)) {
            Service service = Robolectric.buildService(cls).create().get();
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            services.put(cls, service);
        }
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            controller.setup();
            setTasks();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the app run for the given time of its clock. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs until the front activity is of the given class, or fails after the given app time. */
    public <T extends Activity> T runUntil(Class<T> cls, long millis) {
        for (long t = 0; t < millis && !cls.isInstance(front()); t += 100) {
            run(100);
        }
        if (!cls.isInstance(front())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but " + front().getClass().getSimpleName() + " is in front");
        }
        return cls.cast(front());
    }

    private void follow() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            Service service = services.get(classOf(intent));
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(app).clearStartedServices();
        for (int i = 0; i < stack.size(); i++) {
            Activity activity = stack.get(i).get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (answerPermissions && request != null && answered.get(activity) != request) {
                answered.put(activity, request);
                // the permission dialog covers the activity while the user answers
                stack.get(i).pause();
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                stack.get(i).resume();
            }
            // Robolectric hands out the latest start first: follow them in the order they were made
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                started.add(0, next);
            }
            for (Intent intent : started) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(intent);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    // another app's screen (the permission dialog's intent is answered above)
                    external.add(intent);
                }
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasFront = i == stack.size() - 1;
                controller.pause().stop().destroy();
                stack.remove(i);
                if (wasFront && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).resume();
                }
                setTasks();
            }
        }
        show();
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The app reads the front activity through ActivityManager.getRunningTasks. */
    private void setTasks() {
        if (stack.isEmpty()) {
            return;
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = front().getComponentName();
        task.baseActivity = stack.get(0).get().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The dialog shown on top, if any. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void show() {
        if (screens == null || stack.isEmpty()) {
            return;
        }
        Dialog dialog = dialog();
        Object top = dialog != null ? dialog : front();
        if (top == shown) {
            return;
        }
        shown = top;
        View root = dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
        String name = dialog != null ? front().getClass().getSimpleName() + " + " + dialog.getClass().getSimpleName() : front().getClass().getSimpleName();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            screens.mkdirs();
            File file = new File(screens, String.format("%02d-%s.png", ++shots, name.replace(" + ", "-")));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("   picture: " + file);
        }
    }

    /** The texts of the visible views under root, in layout order. */
    public static void texts(View root, List<String> into) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView) {
            CharSequence text = ((TextView) root).getText();
            if (text != null && text.toString().trim().length() > 0) {
                into.add(text.toString().trim());
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts(((ViewGroup) root).getChildAt(i), into);
            }
        }
    }
}
