/*
 * Plays the phone's system around the app in a Robolectric test. A stack of ActivityControllers
 * stands for the task, and step() drains the main looper, opens activities the app started, closes
 * finished ones while passing results down, and runs started services, repeating until nothing
 * changes. runUntil calls step() with short sleeps so that StubServer's answers, made on other
 * threads, can land. The user-like helpers each end with a step. The constructor resets JVM-wide
 * statics, so each test builds a Host before starting anything.
 */
package com.pelvavio.rainbow.topg;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavio.rainbow.topg.activity.com.YakActivity;
import com.pelvavio.rainbow.topg.activity.more.ProfileActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, and nothing more: it runs the main looper so that
 * responses arrive, starts each activity the app asks for, hands results back to the activity below when
 * one finishes, answers permission prompts as the user would, and saves what is on screen as a PNG.
 */
public class Host {
    /**
     * One open activity and the request code it was started with. -1 marks a start that wants no
     * result, and close() calls onActivityResult on the activity below only for codes of 0 or
     * more.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * The activity stack, with the top last. top(), open() and close() all rely on that order.
     */
    private final List<Entry> stack = new ArrayList<>();
    /** Started services that have not stopped themselves yet, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts every service start across all classes, so each startCommand gets the next value,
     * starting at 1.
     */
    private int serviceStartId;
    /** Intents for the phone's other apps (market, mail, browser, dialler), which the host has not: asked for, never opened. */
    public final List<Intent> outside = new ArrayList<>();
    /** The activity and request code behind each outside intent that wants a result (a camera, a gallery). */
    private final Map<Intent, Entry> askers = new java.util.IdentityHashMap<>();

    /**
     * Everything here is JVM-wide and must be in place before start() builds the first activity:
     * the ports, then the caches and statics left by the previous test, then Retrofit's platform
     * and AQuery's client.
     */
    public Host() {
        // The app's server setting points at the stand-in on this machine.
        COMDATA.HTTPS_PORT = stubserver.StubServer.HTTPS_PORT;
        // Both ports are set, so the app reaches StubServer whichever scheme it uses.
        COMDATA.HTTP_PORT = stubserver.StubServer.HTTP_PORT;
        // A new app process: the last-tap time starts empty (the clock restarts with each test, the JVM's statics don't).
        com.pelvavio.rainbow.topg.com.data.StaticData.mLastClickTime = 0;
        // Nor are images in AQuery's memory cache, nor does FileProvider know a files directory yet
        // (both caches would keep the last test's ones).
        com.androidquery.callback.BitmapAjaxCallback.clearCache();
        // FileProvider's private static sCache is cleared through reflection. If the field is
        // missing, the constructor fails with IllegalStateException instead of going on with stale
        // paths.
        try {
            java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Retrofit picks its platform by the VM's name: on a phone (Dalvik) its callbacks run on the main thread.
        String vm = System.getProperty("java.vm.name");
        // Class.forName initialises retrofit2.Platform while the name reads Dalvik, and the
        // finally block puts the real name back even if loading fails. A class initialises once
        // per class loader, so this counts only if nothing initialised Platform earlier.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // The phone's network reaches this machine only: AndroidQuery's one http client (image loads, ajax) is refused any
        // other host before its name is looked up, so an image named at an outside address fails as offline and the
        // app's fallback shows.
        try {
            // getClient is a private static method of AQuery that returns its shared
            // DefaultHttpClient. The instanceof check stops a second Host from wrapping an already
            // wrapped planner.
            java.lang.reflect.Method getClient = com.androidquery.callback.AbstractAjaxCallback.class.getDeclaredMethod("getClient");
            getClient.setAccessible(true);
            org.apache.http.impl.client.DefaultHttpClient client = (org.apache.http.impl.client.DefaultHttpClient) getClient.invoke(null);
            if (!(client.getRoutePlanner() instanceof ThisMachineOnly)) client.setRoutePlanner(new ThisMachineOnly(client.getRoutePlanner()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Routes a request only to this machine (localhost, 127.x); any other host is refused as unreachable. */
    private static class ThisMachineOnly implements org.apache.http.conn.routing.HttpRoutePlanner {
        /**
         * The client's own planner, which still routes every allowed host, so ports and schemes
         * are handled as before.
         */
        private final org.apache.http.conn.routing.HttpRoutePlanner planner;
        ThisMachineOnly(org.apache.http.conn.routing.HttpRoutePlanner planner) {
            this.planner = planner;
        }
        public org.apache.http.conn.routing.HttpRoute determineRoute(org.apache.http.HttpHost target, org.apache.http.HttpRequest request,
                org.apache.http.protocol.HttpContext context) throws org.apache.http.HttpException {
            String name = target.getHostName();
            if (!name.equals("localhost") && !name.startsWith("127.")) throw new org.apache.http.HttpException("not on this machine: " + name);
            return planner.determineRoute(target, request, context);
        }
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible. The entry
     * gets request code -1, and the step() after it opens whatever the activity started right
     * away.
     */
    public Host start(Class<? extends Activity> activityClass) {
        stack.add(new Entry(Robolectric.buildActivity(activityClass).setup(), -1));
        step();
        return this;
    }

    /**
     * Returns null when the stack is empty, for example after the last activity has finished.
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** One turn of the host: the looper runs, started activities open, finished ones close. */
    public void step() {
        // Idling first runs queued work, which may start or finish activities that the loop then
        // handles.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass opens at most one started activity and closes at most one finished one, then
        // runs every queued service and idles again. Passes repeat while any of this happened,
        // because each of these steps can start or finish more.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric logs every start twice, with its request code and as a plain intent; a start made on
            // another thread may have logged only one of the two yet: it is taken once both are there.
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // Both queues are consumed together, so neither falls behind the other.
            ShadowActivity.IntentForResult next = app.peekNextStartedActivityForResult();
            if (next != null && app.peekNextStartedActivity() != null) {
                app.getNextStartedActivityForResult();
                app.getNextStartedActivity();
                if (open(next.intent, next.requestCode)) changed = true;
            }
            // Scanning from the top down and stopping after one close means the highest finishing
            // activity goes first, so results pass down one level per pass.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).controller.get();
                if (a.isFinishing() || a.isDestroyed()) {
                    close(i);
                    changed = true;
                    break;
                }
            }
            // changed is set after each service run, so a service started by another service is
            // picked up in the same loop.
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; changed = true) {
                runService(service);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean open(Intent intent, int requestCode) {
        // Returns true only when an activity was pushed. Implicit intents and unknown classes
        // return false, so step() does not loop on them.
        ComponentName component = intent.getComponent();
        if (component == null) { // a system intent (dialler, browser, mail): the host's own apps are not here
            outside.add(intent);
            // An outside intent that wants a result remembers the current top as its asker, so
            // answerImage can later call onActivityResult on it. This needs a non-empty stack.
            if (requestCode >= 0) askers.put(intent, new Entry(stack.get(stack.size() - 1).controller, requestCode));
            return false;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            Activity below = top();
            // The activity below is paused and stopped before the new one is built, in the
            // system's order.
            if (below != null) stack.get(stack.size() - 1).controller.pause().stop();
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Runs a service the app (or a stand-in) started, as the system does: created once, started, destroyed when it stops itself. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        // Keeps one controller per service class. The first start creates it, and later starts
        // reuse it with the new intent and the next start id. It is destroyed and forgotten only
        // after it has called stopSelf. Implicit intents and unknown classes are ignored.
        ComponentName component = intent.getComponent();
        if (component == null) return;
        ServiceController<? extends Service> service = services.get(component.getClassName());
        try {
            if (service == null) service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
        } catch (ClassNotFoundException e) {
            return;
        }
        services.put(component.getClassName(), service);
        service.withIntent(intent).startCommand(0, ++serviceStartId);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            services.remove(component.getClassName());
            service.destroy();
        }
    }

    private void close(int index) {
        // The result code and intent are read before the activity is destroyed.
        Entry gone = stack.remove(index);
        Activity activity = gone.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        int resultCode = shadow.getResultCode();
        Intent data = shadow.getResultIntent();
        if (!activity.isDestroyed()) gone.controller.pause().stop().destroy();
        // Only closing the top entry hands a result down and resumes the entry below; removing an
        // entry further down leaves the others untouched. The entry below is not restarted if it
        // is itself finishing, since the next pass closes it.
        if (index == stack.size() && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (gone.requestCode >= 0) shadowOf(below.controller.get()).callOnActivityResult(gone.requestCode, resultCode, data);
            if (!below.controller.get().isFinishing()) below.controller.restart().resume();
        }
    }

    /** Runs the host until the condition holds or the time is up; the server answers on its own threads. */
    public boolean runUntil(Callable<Boolean> condition, long millis) {
        // Uses wall-clock time, not the looper's. The deadline is checked after each step and
        // condition check, so there is always at least one step, and the condition gets one last
        // check after time runs out. Any exception from the condition or a step comes back as a
        // RuntimeException.
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                step();
                if (condition.call()) return true;
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds as soon as the top activity is an instance of cls, subclasses included.
     */
    public boolean runUntilTop(final Class<? extends Activity> cls, long millis) {
        return runUntil(new Callable<Boolean>() {
            public Boolean call() { return cls.isInstance(top()); }
        }, millis);
    }

    /** Answers the permission prompt of the top activity, as the user would. */
    public void answerPermissions(boolean grant) {
        Activity top = top();
        // Uses the top activity's last permission request. It throws when there is none, so a test
        // that expects a prompt fails loudly if the app asked for nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission prompt");
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // On grant, the permissions are also granted in the shadow application, so later
            // permission checks see them. On refusal nothing is stored.
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        step();
    }

    public Dialog dialog() {
        // Only the latest dialog counts, and only while it shows, so an older dialog still open
        // beneath it is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog on screen: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public void clickDialog(int which) {
        // Maps the DialogInterface constants to the standard button ids, and any value other than
        // POSITIVE or NEGATIVE goes to button3. A dialog must be showing.
        int id = which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : which == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        dialog().findViewById(id).performClick();
        step();
    }

    /** Taps a view of the top activity, a moment after the last tap (the app ignores taps 600 ms apart or less). */
    public void click(int id) {
        click(top().findViewById(id));
    }

    /** Taps a view on screen (a dialog's too), a moment after the last tap. */
    public void click(View view) {
        // Advances the looper clock by 700 ms, so to the app two clicks in a row are 700 ms apart,
        // which is past its 600 ms limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view.performClick();
        step();
    }

    /** The user presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        step();
    }

    /** Types into an EditText of the top activity. */
    public void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    /** Types into a dialog's text field (the first EditText in it, e.g. an AlertDialog's own view). */
    public void type(Dialog dialog, String text) {
        // Searches the dialog's whole window, so the field is found whether the dialog built it
        // itself or got it through setView.
        editText(dialog.getWindow().getDecorView()).setText(text);
    }

    /**
     * Searches depth-first in child order, so the first EditText met wins, and returns null when
     * the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The text of a view of the top activity; null when it has no such view. */
    public String text(int id) {
        View view = top().findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The message of the dialog on screen; "" when none shows or it has no message. */
    public String message() {
        Dialog dialog = dialog();
        View text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    /** Picks a row of the list dialog on screen (AlertDialog.Builder.setItems). */
    public void chooseItem(int position) {
        // Works only for support-library AlertDialogs. The row view is built from the adapter and
        // clicked with its position as both position and id.
        ListView list = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        step();
    }

    /**
     * The phone's camera or gallery, which the host has not, answers the app's last request with this action
     * (MediaStore.ACTION_IMAGE_CAPTURE or Intent.ACTION_PICK) as it would: the camera writes the image to the
     * EXTRA_OUTPUT uri, the gallery hands back the image's uri; a null image is the user backing out.
     */
    public void answerImage(String action, File image) throws Exception {
        // Looks from the newest outside intent backwards and takes the first with the same action
        // and a waiting asker. It removes that intent from askers so it is answered only once,
        // while the intent itself stays in outside. askers is keyed by identity, so equal intents
        // asked twice remain separate entries.
        for (int i = outside.size() - 1; i >= 0; i--) {
            Intent asked = outside.get(i);
            Entry asker = askers.get(asked);
            if (asker == null || !action.equals(asked.getAction())) continue;
            askers.remove(asked);
            Intent data = null;
            // For the camera, the bytes go to the EXTRA_OUTPUT uri and data stays null. For the
            // gallery, data carries a file uri for the image.
            if (image != null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
                android.net.Uri output = asked.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                    out.write(java.nio.file.Files.readAllBytes(image.toPath()));
                }
            } else if (image != null) {
                data = new Intent().setData(android.net.Uri.fromFile(image));
            }
            // A null image gives RESULT_CANCELED with no data, and anything else gives RESULT_OK.
            shadowOf(asker.controller.get()).callOnActivityResult(asker.requestCode, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            step();
            return;
        }
        throw new IllegalStateException("nothing asked for " + action);
    }

    /** A photo of one colour, 1200 x 800 JPEG, as the phone's camera or gallery would hand it back. */
    public static File image(int color) throws Exception {
        // The file is removed when the JVM exits.
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Picks the item with this title from the options menu of the top activity. */
    public void menu(String title) {
        Activity top = top();
        // A new RoboMenu is filled through the activity's own onCreateOptionsMenu on every call,
        // so the items are the ones the activity offers at that moment. The first item whose title
        // equals the text is chosen.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                top.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                step();
                return;
            }
        }
        throw new IllegalStateException("no menu item " + title);
    }

    /**
     * A new install signs up as a user does: storage granted, the three boxes ticked and agreed,
     * a profile chosen (country, age, region, type), push registered; it ends on the main screen.
     */
    public Host signUp() {
        // Each step below needs the previous one to have left the profile screen on top.
        agreeToProfile();
        // Each pair holds a button id and the list position picked in the dialog that button
        // opens.
        int[][] choices = {{R.id.lBtnCountry, 0}, {R.id.lBtnAge, 11}, {R.id.lBtnFavType, 0}};
        for (int[] choice : choices) {
            click(choice[0]);
            chooseItem(choice[1]);
        }
        type(R.id.etLocal, "Seoul");
        click(R.id.btnSave);
        // Allows 15 s for the main screen, then up to 10 s for pbMain to be gone or hidden. The
        // outcome of that second wait is not checked.
        if (!runUntilTop(SubMainActivity.class, 15000)) throw new IllegalStateException("no main screen: " + top());
        // the user waits until the letter list has loaded (its progress bar gone)
        runUntil(() -> top().findViewById(R.id.pbMain) == null || top().findViewById(R.id.pbMain).getVisibility() != View.VISIBLE, 10000);
        return this;
    }

    /** A new install up to the profile screen: storage granted, the three boxes ticked and agreed. */
    public Host agreeToProfile() {
        // Waits up to 5 s for the first dialog, taps its positive button and grants the permission
        // prompt that follows. YakActivity must then come within 10 s.
        start(MainActivity.class);
        runUntil(() -> dialog() != null, 5000);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        answerPermissions(true);
        if (!runUntilTop(YakActivity.class, 10000)) throw new IllegalStateException("no agreement screen");
        // The boxes are ticked directly, and the button is then touched with tap() rather than
        // clicked.
        for (int box : new int[] {R.id.cbAT, R.id.cbPI, R.id.cbOver14}) ((CheckBox) top().findViewById(box)).setChecked(true);
        tap(top().findViewById(R.id.btnAgreement));
        if (!runUntilTop(ProfileActivity.class, 10000)) throw new IllegalStateException("no profile screen");
        return this;
    }

    /** A finger's touch and release on the view (the agreement button reacts to touches, not clicks). */
    public static void tap(View view) {
        // Both events carry time 0 and land at (1, 1), just inside the view's top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Saves the top activity's window, and a dialog over it if one is showing, as PNG files. */
    public void saveScreen(File dir, String name) throws Exception {
        // The directory is created if needed. name.png holds the activity, and name-dialog.png
        // holds a dialog if one is showing.
        dir.mkdirs();
        draw(top().getWindow().getDecorView(), new File(dir, name + ".png"));
        Dialog dialog = dialog();
        if (dialog != null) draw(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
    }

    private static void draw(View view, File file) throws Exception {
        // A view not laid out yet gets a width of 480. It is measured with that exact width and a
        // height of at most 800, then laid out, and its height becomes the measured height but
        // never less than 1, since a bitmap cannot be 0 high. For example, a dialog that measures
        // 320 high is saved as 480 x 320.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, width, view.getMeasuredHeight());
            height = Math.max(1, view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The stream is closed even if compression throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
