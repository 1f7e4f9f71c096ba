/*
 * Shows a zoomable preview image of one server-side file and lets the user send the full original
 * to the system DownloadManager. onCreate reads the file path, root and name from the launching
 * intent, wires up the buttons and touch handling, then calls load. load fetches the bitmap on a
 * background thread and posts it to the UI thread, where fitCenter sets the base, minimum and
 * maximum scales. onScale and toggleZoom then clamp or toggle against those scales. Every gesture
 * edits the one shared matrix, while saved and last hold the state a drag starts from.
 */
package com.midedex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/** 图片预览：缩放查看服务端预览图 + 下载原图 */
public class PreviewActivity extends Activity {

    /**
     * Intent extra keys: EXTRA_ROOT is read as an int that defaults to 0, and the other two are
     * read as strings.
     */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_ROOT = "root";
    public static final String EXTRA_NAME = "name";

    private ImageView img;
    private TextView tip;
    private ScaleGestureDetector scaleDetector;
    /**
     * Live image transform, applied with setImageMatrix after each change.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken at touch down, after a double-tap and at pointer up; drags
     * translate from it.
     */
    private final Matrix saved = new Matrix();
    /**
     * Scratch array for reading the current scale out of matrix.
     */
    private float[] values = new float[9];
    private PointF last = new PointF();
    private Bitmap bmp;
    /**
     * Placeholders until fitCenter sets them to the fit scale s, s and 4s.
     */
    private float baseScale = 1f, minScale = 1f, maxScale = 4f;
    private boolean dragging;
    /**
     * Time of the previous ACTION_DOWN. It is reset to 0 after a double-tap so a third quick tap
     * starts a new pair.
     */
    private long lastTap;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_preview);
        img = findViewById(R.id.pv_img);
        tip = findViewById(R.id.pv_tip);
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        final int root = getIntent().getIntExtra(EXTRA_ROOT, 0);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        ((TextView) findViewById(R.id.pv_name)).setText(name == null ? "" : name);

        findViewById(R.id.pv_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.pv_download).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { download(path, root); }
        });

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float f = d.getScaleFactor();
                matrix.getValues(values);
                // The current scale is read from MSCALE_X alone, since every scale applied here is
                // uniform.
                float cur = values[Matrix.MSCALE_X];
                float next = cur * f;
                // Clamps the step so the result lands exactly on a bound. For example, with cur 2,
                // minScale 1 and f 0.4, next is 0.8, so f becomes 0.5 and the scale ends at 1.
                if (next < minScale) f = minScale / cur;
                if (next > maxScale) f = maxScale / cur;
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                img.setImageMatrix(matrix);
                return true;
            }
        });
        img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Every event goes to the scale detector first. This lets ACTION_MOVE skip panning
                // while a pinch is in progress.
                scaleDetector.onTouchEvent(e);
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        saved.set(matrix);
                        last.set(e.getX(), e.getY());
                        dragging = false;
                        // 300ms 内两次按下视为双击
                        long now = System.currentTimeMillis();
                        if (now - lastTap < 300) {
                            toggleZoom(e.getX(), e.getY());
                            // A drag in this same touch starts from the zoomed matrix.
                            saved.set(matrix);
                            lastTap = 0;
                        } else {
                            lastTap = now;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scaleDetector.isInProgress()) {
                            float dx = e.getX() - last.x, dy = e.getY() - last.y;
                            if (Math.abs(dx) > 3 || Math.abs(dy) > 3) dragging = true;
                            // Restart from the saved matrix, because dx/dy are totals since it
                            // was saved, not per-event steps.
                            matrix.set(saved);
                            matrix.postTranslate(dx, dy);
                            img.setImageMatrix(matrix);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // A pinch ends: the drag goes on from its result, with the finger left down.
                        int keep = e.getActionIndex() == 0 ? 1 : 0;
                        saved.set(matrix);
                        last.set(e.getX(keep), e.getY(keep));
                        break;
                }
                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true;
            }
        });
        load(path, root);
    }

    private void toggleZoom(float x, float y) {
        matrix.getValues(values);
        float cur = values[Matrix.MSCALE_X];
        // Zooms out to baseScale when already above 1.5 times it, otherwise zooms in to 2.2 times
        // it, around the tapped point. For example, with base 0.5, a scale of 0.5 goes to 1.1, and
        // 1.1 goes back to 0.5.
        float target = cur > baseScale * 1.5f ? baseScale : baseScale * 2.2f;
        float f = target / cur;
        matrix.postScale(f, f, x, y);
        img.setImageMatrix(matrix);
    }

    private void load(final String path, final int root) {
        new Thread(new Runnable() {
            public void run() {
                Bitmap b = null; String err = "";
                try {
                    b = new ApiClient(PreviewActivity.this)
                            .preview(ApiClient.projectId(PreviewActivity.this), path, root, 2400);
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into text instead of failing.
                    err = String.valueOf(e.getMessage());
                }
                final Bitmap result = b; final String error = err;
                runOnUiThread(new Runnable() { public void run() {
                    // A result that arrives after the activity started finishing is dropped, so no
                    // finished views are touched.
                    if (isFinishing()) return;
                    // A failed or null preview leaves the tip visible with the error and points
                    // the user to the download button.
                    if (result == null) {
                        tip.setText("预览失败：" + error + "\n可以点「下载」取原图");
                        return;
                    }
                    bmp = result;
                    tip.setVisibility(View.GONE);
                    img.setImageBitmap(bmp);
                    fitCenter();
                }});
            }
        }, "midedex-preview").start();
    }

    private void fitCenter() {
        if (bmp == null) return;
        float vw = img.getWidth(), vh = img.getHeight();
        // 视图尚未完成布局时延后重试
        if (vw <= 0 || vh <= 0) {
            // Retries after layout, because the width and height are 0 until then.
            img.post(new Runnable() { public void run() { fitCenter(); } });
            return;
        }
        // The smaller ratio makes the whole bitmap fit. For example, a 1080x1920 view and a
        // 2400x1600 bitmap give s = 0.45, a 1080x720 image and a vertical offset of 600.
        float s = Math.min(vw / bmp.getWidth(), vh / bmp.getHeight());
        baseScale = s; minScale = s; maxScale = s * 4f;
        matrix.reset();
        matrix.postScale(s, s);
        matrix.postTranslate((vw - bmp.getWidth() * s) / 2f,
                (vh - bmp.getHeight() * s) / 2f);
        img.setImageMatrix(matrix);
    }

    private void download(String path, int root) {
        try {
            String url = ApiClient.base(this) + "/api/download?projectId=" + Uri.encode(ApiClient.projectId(this))
                    + "&path=" + Uri.encode(path) + "&root=" + root;
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.addRequestHeader("X-Token", ApiClient.token(this));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // With no '/' in the path, lastIndexOf returns -1, so the whole path becomes the file
            // name.
            String fn = path == null ? "file" : path.substring(path.lastIndexOf('/') + 1);
            req.setTitle(fn);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "即巢/" + System.currentTimeMillis() + "_" + fn.replace("/", "_"));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Throwing here sends a missing service into the same failure toast as any other
            // error.
            if (dm == null) throw new IllegalStateException("no DownloadManager");
            dm.enqueue(req);
            Toast.makeText(this, "已开始下载原图", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the bitmap reference when the activity is destroyed.
        bmp = null;
        super.onDestroy();
    }
}
