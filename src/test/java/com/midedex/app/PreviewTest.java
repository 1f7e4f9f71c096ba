/*
 * Opens a file from the project list in the preview screen and checks what it shows and does. For
 * an image, the test reads the view's matrix after drag, pinch and double-tap gestures; a text
 * file must show the failure tip. A download must queue a DownloadManager request carrying the
 * token, whose URL returns the original bytes. touch() builds multi-finger MotionEvents with
 * rising event times, and pinch() builds a two-finger pinch followed by a one-finger drag.
 */
package com.midedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.util.Pair;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

/** Preview jobs (GUIDE 21, 22). */
public class PreviewTest extends AppCase {
    /**
     * Event time, advanced 1000 ms per event so each event is later than the last.
     */
    private long t;

    private Activity open(File f) throws Exception {
        pair();
        // Copying into the inbox project makes the file appear in the home list.
        Files.copy(f.toPath(), stored("inbox", f.getName()).toPath());
        start();
        see(f.getName(), 8000);
        tap(f.getName());
        assertTrue(host.top() instanceof PreviewActivity);
        return host.top();
    }

    private void touch(View v, int action, float... xy) {
        // xy holds x,y pairs, so two floats make one pointer, with ids 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        t += 1000;
        // Down time 0, no meta state, precision 1, device 0, no edge flags, from the touchscreen.
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void pinch(View v, int... spans) {
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Both fingers sit around x=160, so the span alone changes.
        touch(v, MotionEvent.ACTION_DOWN, 160 - spans[0] / 2f, 200);
        for (int i = 0; i <= spans.length; i++) {
            float h = spans[Math.min(i, spans.length - 1)] / 2f;
            // For spans 220, 260, 320: the second finger goes down at 220, moves at 260 and 320,
            // and lifts at 320, the last span being reused.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : i < spans.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_POINTER_UP | second;
            touch(v, action, 160 - h, 200, 160 + h, 200);
        }
        // the finger left down drags on from the pinch's result
        float x = 190 - spans[spans.length - 1] / 2f;
        // The remaining finger moves 30 px right, from 160-h to 190-h.
        touch(v, MotionEvent.ACTION_MOVE, x, 200);
        touch(v, MotionEvent.ACTION_UP, x, 200);
    }

    /**
     * Returns the nine matrix values; MSCALE_X is the scale and MTRANS_X/Y the offset.
     */
    private static float[] m(ImageView img) {
        float[] v = new float[9];
        img.getImageMatrix().getValues(v);
        return v;
    }

    @Test public void imageLoadsAndPinchDragDoubleTapMoveIt() throws Exception {
        Activity a = open(png("p.png", 800, 600));
        ImageView img = a.findViewById(R.id.pv_img);
        // A scale below 1 means the 800x600 image was shrunk to fit the view.
        until("fitted", () -> img.getDrawable() != null && m(img)[Matrix.MSCALE_X] < 1, 15000);
        assertEquals(View.GONE, a.findViewById(R.id.pv_tip).getVisibility());
        float fit = m(img)[Matrix.MSCALE_X];
        float x = m(img)[Matrix.MTRANS_X], y = m(img)[Matrix.MTRANS_Y];
        touch(img, MotionEvent.ACTION_DOWN, 100, 100);
        touch(img, MotionEvent.ACTION_MOVE, 140, 125);
        touch(img, MotionEvent.ACTION_UP, 140, 125);
        // A drag from (100,100) to (140,125) must move the image by exactly 40 and 25.
        assertEquals(x + 40, m(img)[Matrix.MTRANS_X], 0.01);
        assertEquals(y + 25, m(img)[Matrix.MTRANS_Y], 0.01);
        // 400 ms of host time passes between gestures.
        host.waitMs(400);
        pinch(img, 220, 260, 320);
        // The scale follows the span from 260 to 320, giving fit*320/260.
        assertEquals(fit * 320 / 260, m(img)[Matrix.MSCALE_X], 0.001);
        host.waitMs(400);
        pinch(img, 320, 260, 200);
        // 320 to 260 returns to fit, and 260 to 200 would go below it, so the test expects the
        // scale to stop at fit.
        assertEquals(fit, m(img)[Matrix.MSCALE_X], 0.001);
        host.waitMs(400);
        // A double tap zooms to 2.2 times fit, and the next one returns to fit; the 2 px and 1 px
        // moves stay within a tap.
        for (float zoom : new float[] {2.2f, 1}) {
            for (int tap = 0; tap < 2; tap++) {
                touch(img, MotionEvent.ACTION_DOWN, 100, 100);
                touch(img, MotionEvent.ACTION_MOVE, 102, 101);
                touch(img, MotionEvent.ACTION_UP, 102, 101);
            }
            assertEquals(fit * zoom, m(img)[Matrix.MSCALE_X], 0.001);
        }
    }

    @Test public void nonImageShowsFailureTip() throws Exception {
        open(file("notes.txt", 100));
        see("预览失败：不是图片，无法预览", 15000);
    }

    @Test public void downloadEnqueuesOriginalWithToken() throws Exception {
        File f = file("notes.txt", 100);
        open(f);
        tap("pv_download");
        assertEquals("已开始下载原图", toast());
        // The first request the host saw queued.
        ShadowDownloadManager.ShadowRequest r = shadowOf(host.downloads().get(0));
        String token = ApiClient.token(host.app);
        assertTrue(r.getRequestHeaders().contains(Pair.create("X-Token", token)));
        String url = r.getUri().toString();
        assertTrue(url, url.startsWith(base() + "/api/download?"));
        // Fetching that URL with the token must return the original bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("X-Token", token);
        assertArrayEquals(Files.readAllBytes(f.toPath()), c.getInputStream().readAllBytes());
    }
}
