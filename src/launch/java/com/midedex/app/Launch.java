/*
 * Runs the app under Robolectric from the launcher intent, then applies each step named in the
 * "steps" system property and prints a text dump of the screen after the start and after every
 * step. Host keeps its own activity stack and a map of services by class name. After every step,
 * settle() drains the activities, services and stops that the app queued on the application
 * shadow, routes each one, and pops finishing activities. Camera and picker requests wait in
 * pending until answer() or cancel() sends the result back. Task reports finishAffinity calls
 * through a static flag that settle() reads, and Media serves host-added photos under MediaStore's
 * authority.
 */
package com.midedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.midedex.stubs.KeyStoreStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric as a phone would, from the launcher's intent.
 * Steps come from -Dsteps, separated by ";" (see README). Host plays the phone's part only:
 * the activity stack, started services, permission prompts, the camera app, the file picker,
 * the camera preview, the media library, location and the HTTP stack, plus the AndroidKeyStore
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = Launch.Task.class)
public class Launch {
    /**
     * Splitting an unset property gives one empty entry, so only the start dump prints; "grant;
     * ;tap:ok" runs "grant" and "tap:ok" and skips the blank middle entry.
     */
    @Test public void run() throws Exception {
        Host h = new Host();
        h.start();
        System.out.println(h.screen("start"));
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            h.step(step.trim());
            System.out.println(h.screen(step.trim()));
        }
    }

    /** The phone around the app. */
    public static class Host {
        public final Application app = RuntimeEnvironment.getApplication();
        /**
         * The last element is the visible screen; route() pushes onto it and settle() pops
         * finished activities off it.
         */
        public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /**
         * Keyed by the component's class name, so a second start of the same service reuses the
         * existing controller and only delivers another start command.
         */
        public final Map<String, ServiceController<?>> services = new HashMap<>();
        public final Media media;
        /**
         * One "action data" string per intent that leaves the app; screen() prints each entry
         * once, tracked by openedShown.
         */
        public final List<String> opened = new ArrayList<>();
        /**
         * pending is the camera or picker request awaiting answer() or cancel(); pendingFrom is
         * the activity that gets the result, kept apart from top() because the stack can change
         * before the answer.
         */
        private ShadowActivity.IntentForResult pending;
        private Activity pendingFrom;
        /**
         * Compared by identity with the top activity's last request, so a prompt is answered once
         * and is no longer listed by screen().
         */
        private ShadowActivity.PermissionsRequest answered;
        /**
         * Together with downloadsShown and openedShown, lets screen() print only what is new since
         * the previous dump.
         */
        private String lastToast;
        private int downloadsShown, openedShown;
        /**
         * Set by byText() when the match is an item of an adapter view; tap() clears hitList
         * before each search so an earlier match cannot redirect the tap.
         */
        private AdapterView<?> hitList;
        private int hitPos;

        public Host() {
            // Runs before start() builds the app's first activity, because run() constructs Host
            // first.
            KeyStoreStub.install();
            // Android's HttpURLConnection is OkHttp's; the JDK's drops a 401's body in streaming mode.
            try { URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient())); } catch (Error alreadySet) { }
            // Registering under MediaStore.AUTHORITY sends the app's content-resolver calls on
            // MediaStore URIs to this Media instance.
            media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
        }

        /**
         * setup() drives the activity to resumed, and settle() then routes anything its creation
         * started.
         */
        public Activity start() {
            Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
            stack.add(Robolectric.buildActivity(MainActivity.class, i).setup());
            settle();
            return top();
        }

        /**
         * Returns null on an empty stack; find() and screen() check for that, while permit(), qr()
         * and shot() expect a screen to be present.
         */
        public Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

        public void step(String s) throws Exception {
            int c = s.indexOf(':');
            // Only the first ':' splits the step, so "type:email=a:b" gives kind "type" and
            // argument "email=a:b", which type() receives as id "email" and text "a:b".
            String k = c < 0 ? s : s.substring(0, c), v = c < 0 ? "" : s.substring(c + 1);
            switch (k) {
                case "tap": tap(v); break;
                // Splits at the first '=', so the typed text may itself contain '='.
                case "type": type(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1)); break;
                case "file": answer(new File(v)); break;
                case "cancel": cancel(); break;
                case "grant": permit(true); break;
                case "deny": permit(false); break;
                case "wait": waitMs(Long.parseLong(v)); break;
                case "qr": qr(v); break;
                // "31.2,121.5" gives latitude 31.2 and longitude 121.5.
                case "loc": location(Double.parseDouble(v.split(",")[0]), Double.parseDouble(v.split(",")[1])); break;
                case "photo": media.add(new File(v)); break;
                case "shot": shot(new File(v)); break;
                default: throw new IllegalArgumentException("unknown step " + s);
            }
            // Settling after every step routes whatever the step made the app start before run()
            // prints the screen.
            settle();
        }

        /** Runs what the main looper has, then starts/stops what the app asked for. */
        public void settle() {
            // At most 20 rounds, each idling the main looper and draining every queue; it returns
            // at the first round that changes nothing, so an app that keeps starting things cannot
            // loop forever.
            for (int round = 0; round < 20; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean changed = false;
                Intent i;
                while ((i = shadowOf(app).getNextStartedService()) != null) { startService(i); changed = true; }
                while ((i = shadowOf(app).getNextStoppedService()) != null) {
                    // A stop for a class with no controller still counts as a change and gets one
                    // more round.
                    ServiceController<?> sc = services.remove(i.getComponent().getClassName());
                    if (sc != null) sc.destroy();
                    changed = true;
                }
                while ((i = shadowOf(app).getNextStartedActivity()) != null) { route(i); changed = true; }
                // The flag is static, so it is reset here before every activity on the stack is
                // finished; the loop below then pops them all.
                if (Task.affinity) {
                    Task.affinity = false;
                    for (ActivityController<? extends Activity> a : stack) a.get().finish();
                }
                // Pops the top while it is finishing and brings the one beneath back through
                // restart and resume. For example, if Settings finishes on [Main, Settings],
                // Settings is destroyed and Main is resumed, and this repeats if Main is finishing
                // too.
                while (!stack.isEmpty() && top().isFinishing()) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                    if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    changed = true;
                }
                if (!changed) return;
            }
        }

        @SuppressWarnings("unchecked")
        private void route(Intent i) {
            // Implicit intents get "", which never matches the package prefix, so they fall
            // through to the action checks.
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.startsWith(app.getPackageName())) {
                try {
                    Class<? extends Activity> ac = (Class<? extends Activity>) Class.forName(cls);
                    // Scans from the top for the nearest instance of the target class and destroys
                    // it together with everything above it; a new instance is pushed afterwards
                    // either way. With [Main, A, B] and Main started with CLEAR_TOP, n is 0, all
                    // three are destroyed and a fresh Main is pushed.
                    if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        for (int n = stack.size() - 1; n >= 0; n--) {
                            if (!ac.isInstance(stack.get(n).get())) continue;
                            while (stack.size() > n) stack.remove(stack.size() - 1).pause().stop().destroy();
                            break;
                        }
                    }
                    // The covered screen is only paused and stopped, so settle() can restart it
                    // when the new one finishes.
                    if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
                    stack.add(Robolectric.buildActivity(ac, i).setup());
                } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()) || Intent.ACTION_GET_CONTENT.equals(i.getAction())) {
                pendingFrom = top();
                pending = shadowOf(pendingFrom).getNextStartedActivityForResult();
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                opened.add(i.getAction() + " " + i.getData());
            }
        }

        private void startService(Intent i) {
            String cls = i.getComponent().getClassName();
            ServiceController<?> sc = services.get(cls);
            try {
                if (sc == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Service> c = (Class<? extends android.app.Service>) Class.forName(cls);
                    sc = Robolectric.buildService(c, i).create();
                    services.put(cls, sc);
                }
                // Each start is delivered with flags 0 and start id 1; create() ran once, when the
                // controller was first built.
                sc.withIntent(i).startCommand(0, 1);
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }

        /** Taps a view by id name or by its text, dialogs first; list and spinner items too. */
        public void tap(String what) {
            hitList = null;
            View v = find(what);
            if (v == null) throw new IllegalStateException("nothing to tap: " + what);
            // A spinner only changes its selection; other adapter views get an item click with the
            // adapter's id for that position. Only a plain view is checked for being enabled.
            if (hitList instanceof AbsSpinner) hitList.setSelection(hitPos);
            else if (hitList != null) hitList.performItemClick(v, hitPos, hitList.getAdapter().getItemId(hitPos));
            else if (!v.isEnabled()) throw new IllegalStateException("disabled: " + what);
            else v.performClick();
        }

        /**
         * find() may match by id or by visible text, so only an EditText result is accepted;
         * setText() fires the field's text watchers as typing would.
         */
        public void type(String id, String text) {
            View v = find(id);
            if (!(v instanceof EditText)) throw new IllegalStateException("no field " + id);
            ((EditText) v).setText(text);
        }

        /**
         * Searches a showing dialog before the activity, and within each root tries a shown view
         * with that id before a text match. The id name is looked up in the app's package first,
         * then in "android", so "button1" reaches an AlertDialog's positive button; a name that is
         * not an id gives 0 and leaves only the text search.
         */
        private View find(String what) {
            List<View> roots = new ArrayList<>();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
            if (top() != null) roots.add(top().getWindow().getDecorView());
            int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
            if (id == 0) id = app.getResources().getIdentifier(what, "id", "android");
            for (View r : roots) {
                View v = id != 0 ? r.findViewById(id) : null;
                if (v != null && v.isShown()) return v;
                v = byText(r, what);
                if (v != null) return v;
            }
            return null;
        }

        /**
         * Depth-first and skipping hidden subtrees. A plain view must be a clickable TextView
         * whose text equals the given text exactly. In an adapter view, an item matches when the
         * given text appears anywhere in its joined texts, so "Photo" matches an item reading
         * "Photos 2". The returned item is a fresh view from the adapter, not the child on screen,
         * and the search does not descend further into that adapter view.
         */
        private View byText(View v, String text) {
            if (!v.isShown()) return null;
            if (v instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) v;
                Adapter a = av.getAdapter();
                for (int n = 0; a != null && n < a.getCount(); n++) {
                    View item = a.getView(n, null, av);
                    if (texts(item).contains(text)) {
                        hitList = av;
                        hitPos = n;
                        return item;
                    }
                }
                return null;
            }
            if (v instanceof TextView && v.isClickable() && text.equals(((TextView) v).getText().toString())) return v;
            if (v instanceof ViewGroup) {
                for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
                    View r = byText(((ViewGroup) v).getChildAt(n), text);
                    if (r != null) return r;
                }
            }
            return null;
        }

        /**
         * Joins the text of every TextView in the subtree, each followed by a newline, hidden or
         * not: a title "A" over a subtitle "B" gives "A\nB\n".
         */
        private static String texts(View v) {
            StringBuilder b = new StringBuilder();
            if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
            if (v instanceof ViewGroup) {
                for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) b.append(texts(((ViewGroup) v).getChildAt(n)));
            }
            return b.toString();
        }

        /** Answers the pending camera app (writes the photo to EXTRA_OUTPUT) or file picker. */
        public void answer(File f) throws Exception {
            if (pending == null) throw new IllegalStateException("no camera or picker is open");
            Intent data = new Intent();
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(pending.intent.getAction())) {
                Uri out = pending.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream os = app.getContentResolver().openOutputStream(out)) { os.write(Files.readAllBytes(f.toPath())); }
            } else {
                data.setData(Uri.fromFile(f));
            }
            ShadowActivity.IntentForResult p = pending;
            // Cleared before delivery, so the same request cannot be answered twice even if the
            // app's result handler throws.
            pending = null;
            shadowOf(pendingFrom).receiveResult(p.intent, Activity.RESULT_OK, data);
        }

        public void cancel() {
            ShadowActivity.IntentForResult p = pending;
            pending = null;
            // Same clearing as answer(), with RESULT_CANCELED and no data.
            shadowOf(pendingFrom).receiveResult(p.intent, Activity.RESULT_CANCELED, null);
        }

        /** Answers the newest permission prompt, through the activity's own result path. */
        public void permit(boolean yes) {
            // Only the top activity's newest request counts; an older prompt that has been
            // replaced cannot be answered.
            ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
            if (r == null || r == answered) throw new IllegalStateException("no permission prompt");
            answered = r;
            int[] g = new int[r.requestedPermissions.length];
            // Updating the application's permission state as well makes later permission checks
            // agree with the answer that is delivered.
            if (yes) shadowOf(app).grantPermissions(r.requestedPermissions);
            else shadowOf(app).denyPermissions(r.requestedPermissions);
            // Every permission in the request gets the same answer.
            java.util.Arrays.fill(g, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", g);
            // Sent with the framework's request-permissions key and its names and results extras,
            // so the activity handles it the way it handles the system prompt and reaches
            // onRequestPermissionsResult.
            shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
        }

        /** Lets real and looper time pass, routing what the app starts meanwhile. */
        public void waitMs(long ms) {
            // The condition never holds, so this always runs until the deadline.
            waitFor(() -> false, ms);
        }

        /**
         * Each round settles, checks done, then advances the looper clock by 50 ms and sleeps 50
         * ms of real time so background threads can make progress. There is always at least one
         * settle, even when ms is 0; 200 ms gives roughly four or five rounds. Returns false on
         * timeout or interrupt.
         */
        public boolean waitFor(BooleanSupplier done, long ms) {
            long end = System.nanoTime() + ms * 1000000L;
            while (true) {
                settle();
                if (done.getAsBoolean()) return true;
                if (System.nanoTime() > end) return false;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
            }
        }

        /** Shows a QR code to the camera preview of the top screen. */
        public void qr(String text) throws Exception {
            Camera cam = null;
            // Only fields declared on the activity's own class are searched, not inherited ones,
            // and if several hold a Camera the last one wins.
            for (Field f : top().getClass().getDeclaredFields()) {
                if (f.getType() != Camera.class) continue;
                f.setAccessible(true);
                cam = (Camera) f.get(top());
            }
            if (cam == null) throw new IllegalStateException("the camera is not open");
            Camera.Size s = cam.getParameters().getPreviewSize();
            // The code fills the top-left square of the preview; for a 640x480 preview, side is
            // 480.
            int side = Math.min(s.width, s.height);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // An NV21 frame is a luminance plane of width*height bytes followed by half as many
            // chroma bytes; 640x480 gives 460800 bytes, and a chroma value of 128 is neutral.
            byte[] nv21 = new byte[s.width * s.height * 3 / 2];
            java.util.Arrays.fill(nv21, (byte) 128);
            for (int y = 0; y < s.height; y++) {
                for (int x = 0; x < s.width; x++) {
                    // Dark modules get luminance 0; everything else, including the area outside
                    // the square, gets 255.
                    nv21[y * s.width + x] = (byte) (x < side && y < side && m.get(x, y) ? 0 : 255);
                }
            }
            // Hands the frame to the preview callback the app registered on that camera.
            shadowOf(cam).invokePreviewCallback(nv21);
        }

        public void location(double lat, double lng) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lng);
            // An accuracy of 5 m and the current time give the fix the fields a fresh GPS reading
            // would have.
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        }

        public void shot(File png) throws Exception {
            View root = top().getWindow().getDecorView();
            // The bitmap takes the decor view's current laid-out size.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            root.draw(c);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                View dv = d.getWindow().getDecorView();
                // A showing dialog is drawn centred over the activity: a 300x200 dialog on a
                // 360x720 root is offset by (30, 260).
                c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
            try (FileOutputStream os = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        }

        /** The texts on screen, with what else the phone shows. */
        public String screen(String title) {
            StringBuilder b = new StringBuilder("== " + title + " -> " + (top() == null ? "(no screen)" : top().getClass().getSimpleName()) + "\n");
            if (top() != null) dump(top().getWindow().getDecorView(), b);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) { b.append("  [dialog]\n"); dump(d.getWindow().getDecorView(), b); }
            String t = ShadowToast.getTextOfLatestToast();
            // Compares text with the previous dump, so a new toast that repeats the last toast's
            // text is not printed again.
            if (t != null && !t.equals(lastToast)) b.append("  toast: ").append(t).append('\n');
            lastToast = t;
            for (; openedShown < opened.size(); openedShown++) b.append("  opened: ").append(opened.get(openedShown)).append('\n');
            if (pending != null) b.append("  waiting for: ").append(pending.intent.getAction()).append('\n');
            ShadowActivity.PermissionsRequest r = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
            if (r != null && r != answered) b.append("  permission prompt: ").append(String.join(", ", r.requestedPermissions)).append('\n');
            // Notifications are listed in full on every dump, unlike toasts, opened intents and
            // downloads.
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                b.append("  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
            List<DownloadManager.Request> dl = downloads();
            for (; downloadsShown < dl.size(); downloadsShown++) {
                b.append("  download: ").append(shadowOf(dl.get(downloadsShown)).getUri()).append('\n');
            }
            return b.toString();
        }

        /** What the app gave the phone's download manager, oldest first. */
        @SuppressWarnings("unchecked")
        public List<DownloadManager.Request> downloads() {
            try {
                // Reads the shadow's private static request map by reflection and turns any
                // failure into IllegalStateException.
                Field f = ShadowDownloadManager.class.getDeclaredField("requestMap");
                f.setAccessible(true);
                // Copying into a TreeMap orders entries by download id; each call returns a fresh
                // list, which screen() indexes with downloadsShown.
                return new ArrayList<>(new TreeMap<>((Map<Long, DownloadManager.Request>) f.get(null)).values());
            } catch (Exception e) { throw new IllegalStateException(e); }
        }

        private void dump(View v, StringBuilder b) {
            // A hidden view is skipped together with its whole subtree.
            if (!v.isShown()) return;
            // Views without a positive id are printed with no id name.
            String id = v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : "";
            if (v instanceof AdapterView) {
                Adapter a = ((AdapterView<?>) v).getAdapter();
                // An adapter view prints one header line, with the selected position for spinners,
                // then one line per item with its texts joined by " | ", so "A\nB\n" becomes "
                // - A | B"; its children are not dumped again.
                b.append("  [").append(id).append("]").append(v instanceof AbsSpinner ? " selected " + ((AdapterView<?>) v).getSelectedItemPosition() : "").append('\n');
                for (int n = 0; a != null && n < a.getCount(); n++) {
                    b.append("    - ").append(texts(a.getView(n, null, (ViewGroup) v)).trim().replace("\n", " | ")).append('\n');
                }
                return;
            }
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String s = t.getText().toString();
                // An empty EditText shows its hint in parentheses; a check box or switch is
                // prefixed with its checked state, so an unlabeled one still prints "[ ] ".
                if (s.isEmpty() && t instanceof EditText && t.getHint() != null) s = "(" + t.getHint() + ")";
                if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
                if (!s.isEmpty()) b.append("  ").append(id.isEmpty() ? "" : id + ": ").append(s.replace("\n", " / ")).append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) dump(((ViewGroup) v).getChildAt(n), b);
            }
        }
    }

    /** The task: finishAffinity closes every screen of the app's task, as Android does. */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        /**
         * Static, because each activity has its own shadow instance; settle() reads it and resets
         * it.
         */
        static boolean affinity;

        @Implementation @Override protected void finishAffinity() {
            affinity = true;
            super.finishAffinity();
        }
    }

    /** The phone's media library: photos added by the host, served to the app as MediaStore does. */
    public static class Media extends ContentProvider {
        /**
         * A photo's id is its list index plus one; photos are only appended, so ids stay stable.
         */
        private final List<File> photos = new ArrayList<>();

        public synchronized Uri add(File f) {
            photos.add(f);
            // The third photo added gets .../images/media/3 under the external content uri.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photos.size()));
        }

        @Override public boolean onCreate() { return true; }

        @Override public synchronized Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            // The selection is only checked for '>', and args[0] is taken as an exclusive lower
            // bound on the id; any other selection text is ignored.
            long after = sel != null && sel.contains(">") ? Long.parseLong(args[0]) : -1;
            // A numeric last path segment means a single-photo uri, which limits the rows to that
            // id.
            long only = uri.getLastPathSegment().matches("\\d+") ? Long.parseLong(uri.getLastPathSegment()) : -1;
            if (proj == null) proj = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
            MatrixCursor c = new MatrixCursor(proj);
            // A sort ending in DESC lists newest ids first. With three photos, selection "_id >
            // ?", args {"1"} and a DESC sort, the rows are ids 3 and 2.
            boolean desc = sort != null && sort.endsWith("DESC");
            for (int n = 0; n < photos.size(); n++) {
                int i = desc ? photos.size() - 1 - n : n;
                long id = i + 1;
                if (id <= after || (only >= 0 && id != only)) continue;
                Object[] row = new Object[proj.length];
                for (int k = 0; k < proj.length; k++) {
                    File f = photos.get(i);
                    // Any column other than id, name or size is filled with the file's
                    // modification time in seconds.
                    row[k] = proj[k].equals(MediaStore.Images.Media._ID) ? (Object) id
                            : proj[k].equals(MediaStore.Images.Media.DISPLAY_NAME) ? f.getName()
                            : proj[k].equals(MediaStore.Images.Media.SIZE) ? (Object) f.length() : (Object) (f.lastModified() / 1000);
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is read as a 1-based photo id; the file is opened read-only
            // whatever mode is asked for.
            return ParcelFileDescriptor.open(photos.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every uri is reported as a JPEG image.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
