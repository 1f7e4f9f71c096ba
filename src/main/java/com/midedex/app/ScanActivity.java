package com.midedex.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** 扫电脑端的配对二维码（内容形如 http://电脑地址:端口/?code=配对码），扫到即配对。 */
@SuppressWarnings("deprecation")
public class ScanActivity extends Activity implements Camera.PreviewCallback {
    private static final int REQ_CAMERA = 4001;

    private SurfaceHolder holder;
    private TextView tip;
    private Camera camera;
    private boolean pairing;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_scan);
        tip = findViewById(R.id.sc_tip);
        holder = ((SurfaceView) findViewById(R.id.sc_preview)).getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) { startPreview(); }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) {}
        });
        findViewById(R.id.sc_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera();
    }

    @Override protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code != REQ_CAMERA) return;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else tip.setText("没有相机权限，无法扫码。可到系统设置里授权，或手动填地址和配对码。");
    }

    private void openCamera() {
        if (camera != null) return;
        try {
            camera = Camera.open();
            camera.setPreviewCallback(this);
            startPreview();
        } catch (Exception e) {
            camera = null;
            tip.setText("打不开相机：" + e.getMessage());
        }
    }

    private void startPreview() {
        if (camera == null) return;
        // 预览面还没建好时这里会失败，surfaceCreated 时再来一次
        try { camera.setPreviewDisplay(holder); } catch (Exception ignore) {}
        camera.startPreview();
    }

    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        if (pairing || data == null || cam == null) return;
        String text;
        try {
            Camera.Size s = cam.getParameters().getPreviewSize();
            // NV21 的前 w*h 字节就是亮度平面
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, s.width, s.height,
                    0, 0, s.width, s.height, false);
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
        } catch (Exception notFound) {
            return;
        }
        handle(text);
    }

    private void handle(String text) {
        // mailto:、WIFI: 这类不透明文本也只当作没有配对码
        final String pairCode = CloudLink.param(text.trim(), "code");
        int q = text.indexOf('?');
        final String base = q < 0 ? null : ApiClient.normalizeAddress(text.substring(0, q));
        if (base == null || pairCode.isEmpty()) {
            tip.setText("这不是即巢电脑端的配对二维码，请对准电脑端首页的二维码");
            return;
        }
        pairing = true;
        tip.setText("正在配对 " + ApiClient.hostOf(base) + "…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final ApiClient.PairResult r = ApiClient.pair(ScanActivity.this, base, pairCode, false);
                    ApiClient.saveProjects(ScanActivity.this, r.state.optJSONArray("projects"));
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ScanActivity.this, "已连接：" + ApiClient.hostOf(base) + " · " + r.projectName,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tip.setText("配对失败：" + e.getMessage() + "\n请重新对准二维码");
                            pairing = false;
                        }
                    });
                }
            }
        }, "midedex-scan").start();
    }
}
