/*
 * Uploads one file to a peer over a WebRTC data channel, using a WebSocket to the server's /ws/p2p
 * endpoint for signaling, and returns false so the caller can fall back to HTTP. tryUpload blocks
 * its thread while socket, channel and SDP callbacks on other threads release two latches and set
 * a shared failure flag. Once the channel opens, it sends a JSON meta message, then the file as
 * binary chunks with backpressure, then a done message. It then waits for a "complete" reply whose
 * ok field decides success. A failure timestamp and a lazily built factory are static and shared
 * by all calls.
 */
package com.midedex.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Android 端点对点直传。
 *
 * 通过服务端 /ws/p2p 做信令，DataChannel 直传文件；
 * 失败（无 WebRTC 能力 / 通道未打开 / 传输中断）返回 false，由调用方走 HTTP。
 * 可通过 p2p_enabled 开关关闭，关闭后始终走 HTTP。
 */
public final class P2PUploader {
    private static final String TAG = "MideDexP2P";
    private static final long MIN_SIZE = 1024L * 1024L;     // 1MB 以下直接走 HTTP
    /**
     * After a failed attempt, tryUpload returns false for this long without trying: 10 × 60 000 ms
     * = 600 000 ms, or ten minutes.
     */
    private static final long FAIL_COOLDOWN_MS = 10 * 60_000L;
    /**
     * Bounds the wait after the offer is requested for the channel to open or for a failure signal
     * to arrive.
     */
    private static final long OPEN_TIMEOUT_MS = 18_000;
    /**
     * Budget for the chunk loop, including backpressure waits; the later acknowledgement wait has
     * its own 120 s limit.
     */
    private static final long SEND_TIMEOUT_MS = 30 * 60_000L;
    /**
     * Bytes per binary message; a 1 048 576-byte file goes out as exactly 64 messages.
     */
    private static final int DC_CHUNK = 16_384;

    /**
     * Written on every failed attempt and read by every call; starts at 0, so the cooldown check
     * passes until a first failure.
     */
    private static volatile long lastFailAt;
    /**
     * factory is cached for the process, and factoryTried makes initialization run at most once,
     * even if it threw. After a failed init, factory() keeps returning null and every upload falls
     * back. Both fields are guarded by the synchronized factory().
     */
    private static PeerConnectionFactory factory;
    private static boolean factoryTried;

    private P2PUploader() {
    }

    public static boolean enabled(Context ctx) {
        // An unset preference counts as enabled.
        return ApiClient.prefs(ctx).getBoolean("p2p_enabled", true);
    }

    /** 尝试 P2P 直传（同步阻塞，务必在后台线程调）。成功返回 true；失败返回 false 由调用方走 HTTP。 */
    public static boolean tryUpload(Context ctx, String server, String token,
                                     File file, String filename, String projectId,
                                     long mtime, String deviceId) {
        // These early returns happen before the try block, so they do not start the failure
        // cooldown.
        if (!enabled(ctx) || file == null || !file.isFile() || file.length() < MIN_SIZE) {
            return false;
        }
        // For example, a failure at time T followed by a call at T + 5 min gives 300 000 < 600
        // 000, so the call returns false.
        if (System.currentTimeMillis() - lastFailAt < FAIL_COOLDOWN_MS) {
            return false; // 最近失败，短期内直接走 HTTP
        }
        PeerConnectionFactory f = factory(ctx);
        if (f == null) {
            return false;
        }

        // Released once by whichever happens first: channel open, channel closing or closed,
        // server "unavailable", socket closed, or offer failure. The failed flag tells the waiting
        // thread which one it was.
        final CountDownLatch openLatch = new CountDownLatch(1);
        final CountDownLatch ackLatch = new CountDownLatch(1);
        // Starts empty, and empty later means no "complete" message arrived.
        final AtomicReference<String> ackRef = new AtomicReference<>("");
        final AtomicBoolean failed = new AtomicBoolean(false);
        // Callbacks read these holders because the locals below are not effectively final.
        // Signaling messages can arrive before the peer connection exists, hence the null checks.
        final AtomicReference<WsClient> wsRef = new AtomicReference<>();
        final AtomicReference<PeerConnection> pcRef = new AtomicReference<>();
        final AtomicReference<DataChannel> dcRef = new AtomicReference<>();

        // Declared outside the try so the finally block can release whatever was created before an
        // early return or exception.
        WsClient ws = null;
        PeerConnection pc = null;
        DataChannel dc = null;
        boolean success = false;
        try {
            String base = toWsBase(server);
            // The token is URL-encoded so reserved characters survive in the query string.
            String url = base + "/ws/p2p?token=" + URLEncoder.encode(token, "UTF-8");
            ws = WsClient.connect(url, new WsClient.Listener() {
                @Override
                public void onText(String text) {
                    try {
                        JSONObject m = new JSONObject(text);
                        String t = m.optString("type", "");
                        PeerConnection p = pcRef.get();
                        // An answer or candidate that arrives while the peer connection is still
                        // null is dropped, and message types not handled below are ignored.
                        if ("answer".equals(t) && p != null) {
                            p.setRemoteDescription(new NoopSdp(),
                                    new SessionDescription(SessionDescription.Type.ANSWER,
                                            m.optString("sdp", "")));
                        } else if ("candidate".equals(t) && p != null) {
                            JSONObject c = m.optJSONObject("candidate");
                            if (c != null) {
                                // Empty candidate strings are skipped; a missing sdpMid or line
                                // index defaults to "0" and 0.
                                String cand = c.optString("candidate", "").trim();
                                if (!cand.isEmpty()) {
                                    p.addIceCandidate(new IceCandidate(
                                            c.optString("sdpMid", "0"),
                                            c.optInt("sdpMLineIndex", 0), cand));
                                }
                            }
                        } else if ("unavailable".equals(t)) {
                            failed.set(true);
                            openLatch.countDown();
                        }
                    } catch (Exception ex) {
                        // A malformed signaling message is only logged and does not fail the
                        // upload.
                        Log.w(TAG, "信令解析失败: " + ex);
                    }
                }

                @Override
                public void onClosed() {
                    // Closing the socket releases both latches, so neither the open wait nor the
                    // acknowledgement wait runs to its timeout.
                    failed.set(true);
                    openLatch.countDown();
                    ackLatch.countDown();
                }
            }, 8000);
            wsRef.set(ws);

            // Only STUN servers are listed, so the channel needs a direct or NAT-traversed path.
            // If none is found, it never opens and the open wait times out.
            List<PeerConnection.IceServer> ice = new ArrayList<>();
            ice.add(PeerConnection.IceServer.builder("stun:stun.qq.com:3478").createIceServer());
            ice.add(PeerConnection.IceServer.builder("stun:stun.miwifi.com:3478").createIceServer());
            ice.add(PeerConnection.IceServer.builder("stun:stun.chat.bilibili.com:3478").createIceServer());
            ice.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ice);
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            // Continual gathering keeps producing candidates after the first round, and each one
            // is still forwarded through the socket.
            cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

            pc = f.createPeerConnection(cfg, new PeerConnection.Observer() {
                @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
                @Override public void onIceConnectionReceivingChange(boolean r) {}
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
                // Each local candidate is forwarded as {"type":"candidate","candidate":{...}},
                // with a "candidate:" prefix added when missing; "1 1 udp ..." becomes
                // "candidate:1 1 udp ...". Send errors are swallowed.
                @Override public void onIceCandidate(IceCandidate cand) {
                    try {
                        WsClient w = wsRef.get();
                        if (w != null && cand != null) {
                            String candStr = cand.sdp;
                            if (candStr != null && !candStr.startsWith("candidate:")) {
                                candStr = "candidate:" + candStr;
                            }
                            JSONObject c = new JSONObject();
                            c.put("candidate", candStr == null ? "" : candStr);
                            c.put("sdpMid", cand.sdpMid == null ? "0" : cand.sdpMid);
                            c.put("sdpMLineIndex", cand.sdpMLineIndex);
                            JSONObject m = new JSONObject();
                            m.put("type", "candidate");
                            m.put("candidate", c);
                            w.sendText(m.toString());
                        }
                    } catch (Exception ignored) {
                    }
                }
                @Override public void onIceCandidatesRemoved(IceCandidate[] cands) {}
                @Override public void onAddStream(MediaStream stream) {}
                @Override public void onRemoveStream(MediaStream stream) {}
                @Override public void onDataChannel(DataChannel channel) {}
                @Override public void onRenegotiationNeeded() {}
                @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
            });
            // A null peer connection or channel returns here; the finally block still disposes
            // what exists and sets the cooldown again.
            if (pc == null) {
                lastFailAt = System.currentTimeMillis();
                return false;
            }
            pcRef.set(pc);

            DataChannel.Init init = new DataChannel.Init();
            // Ordered delivery keeps meta, every chunk in file order, and done in sequence, so the
            // receiver can append chunks as they come.
            init.ordered = true;
            dc = pc.createDataChannel("file", init);
            if (dc == null) {
                lastFailAt = System.currentTimeMillis();
                return false;
            }
            dcRef.set(dc);
            dc.registerObserver(new DataChannel.Observer() {
                @Override public void onBufferedAmountChange(long p) {}
                @Override
                public void onStateChange() {
                    DataChannel d = dcRef.get();
                    try {
                        // OPEN releases the open wait without setting failed; CLOSING or CLOSED
                        // sets failed first, so the waiter sees a failure.
                        if (d != null && d.state() == DataChannel.State.OPEN) {
                            openLatch.countDown();
                        } else if (d != null && (d.state() == DataChannel.State.CLOSING
                                || d.state() == DataChannel.State.CLOSED)) {
                            failed.set(true);
                            openLatch.countDown();
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    try {
                        // Copies the remaining bytes and parses them as JSON. Anything that does
                        // not parse, or whose t is not "complete", is ignored.
                        byte[] raw = new byte[buffer.data.remaining()];
                        buffer.data.get(raw);
                        String s = new String(raw, "UTF-8");
                        JSONObject m = new JSONObject(s);
                        if ("complete".equals(m.optString("t", ""))) {
                            // The whole reply text is kept and parsed later on the calling thread.
                            ackRef.set(s);
                            ackLatch.countDown();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            final PeerConnection pcFinal = pc;
            final WsClient wsFinal = ws;
            MediaConstraints cons = new MediaConstraints();
            // Audio and video are both refused, so the offer describes only the data channel.
            cons.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
            cons.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            pc.createOffer(new NoopSdp() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    try {
                        // The offer is set as the local description and then sent; the matching
                        // answer comes back through the socket listener above.
                        pcFinal.setLocalDescription(new NoopSdp(), sdp);
                        JSONObject m = new JSONObject();
                        m.put("type", "offer");
                        m.put("sdp", sdp.description);
                        wsFinal.sendText(m.toString());
                    } catch (Exception ex) {
                        failed.set(true);
                        openLatch.countDown();
                    }
                }

                @Override
                public void onCreateFailure(String e) {
                    failed.set(true);
                    openLatch.countDown();
                }
            }, cons);

            // Fails on timeout, on a signaled failure, or if the latch was released but the
            // channel is no longer open.
            if (!openLatch.await(OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS) || failed.get()
                    || dc.state() != DataChannel.State.OPEN) {
                return false;
            }

            JSONObject meta = new JSONObject();
            meta.put("t", "meta");
            meta.put("filename", filename);
            meta.put("size", file.length());
            meta.put("sha256", "");
            meta.put("mtime", mtime);
            meta.put("deviceId", deviceId == null ? "" : deviceId);
            // Meta goes out as text before any binary chunk; a null deviceId becomes "" and a null
            // or empty projectId becomes "inbox".
            meta.put("projectId", projectId == null || projectId.isEmpty() ? "inbox" : projectId);
            meta.put("subdir", "");
            sendText(dc, meta.toString());

            // The stream is closed in the inner finally, which also runs on each early return
            // inside the loop.
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[DC_CHUNK];
                long total = file.length();
                long sent = 0;
                long lastTick = 0;
                long deadline = System.currentTimeMillis() + SEND_TIMEOUT_MS;
                int n;
                // read returns -1 at end of file, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    // State and deadline are checked before each chunk, so a dropped channel or
                    // the 30-minute limit stops the send within one chunk.
                    if (dc.state() != DataChannel.State.OPEN) {
                        return false;
                    }
                    if (System.currentTimeMillis() > deadline) {
                        return false;
                    }
                    // 背压：缓冲堆积则等待
                    while (dc.bufferedAmount() > 4L * 1024 * 1024) {
                        if (System.currentTimeMillis() > deadline) {
                            return false;
                        }
                        Thread.sleep(10);
                    }
                    // Only the n bytes read are copied, because buf is reused and the last read
                    // can be short. A 1 050 000-byte file sends 64 full chunks (1 048 576 bytes),
                    // then one of 1 424.
                    ByteBuffer chunk = ByteBuffer.wrap(Arrays.copyOf(buf, n));
                    if (!dc.send(new DataChannel.Buffer(chunk, true))) {
                        return false;
                    }
                    sent += n;
                    // Progress text is updated about every 2 MiB; with 2 097 152 of 10 485 760
                    // bytes sent, it shows 100 × 2 097 152 / 10 485 760 = 20%.
                    if (sent - lastTick >= 2 * 1024 * 1024) {
                        KeepAliveService.updateText(ctx, "P2P 直传 " + filename + " "
                                + (int) (100 * sent / Math.max(total, 1)) + "%");
                        lastTick = sent;
                    }
                }
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }

            // Sent only after every chunk has been accepted; ordered delivery puts it after the
            // last chunk.
            sendText(dc, "{\"t\":\"done\"}");

            // 等待接收端确认，超时或通道关闭则停止等待
            long ackDeadline = System.currentTimeMillis() + 120_000;
            while (ackLatch.getCount() > 0 && System.currentTimeMillis() < ackDeadline
                    && dc.state() == DataChannel.State.OPEN) {
                ackLatch.await(500, TimeUnit.MILLISECONDS);
            }
            String ackText = ackRef.get();
            if (ackText == null || ackText.isEmpty()) {
                return false;
            }
            JSONObject ack = new JSONObject(ackText);
            // A missing or false ok counts as failure, which logs the reply's msg and starts the
            // cooldown.
            success = ack.optBoolean("ok", false);
            if (success) {
                KeepAliveService.updateText(ctx, "已通过 P2P 直传：" + filename);
            } else {
                Log.w(TAG, "P2P 接收失败: " + ack.optString("msg", ""));
                lastFailAt = System.currentTimeMillis();
            }
            return success;
        } catch (Throwable t) {
            Log.w(TAG, "P2P 失败，回退 HTTP：" + t);
            return false;
        } finally {
            // Any result other than success, including an open timeout or an early return
            // mid-send, restarts the ten-minute cooldown.
            if (!success) {
                lastFailAt = System.currentTimeMillis();
            }
            // Each close is guarded on its own, so one failure does not skip the rest. dispose
            // follows close to release the native channel and connection; the channel's observer
            // is unregistered before it is disposed.
            try {
                if (dc != null) {
                    dc.close();
                    dc.unregisterObserver();
                    dc.dispose();
                }
            } catch (Exception ignored) {
            }
            try {
                if (pc != null) {
                    pc.close();
                    pc.dispose();
                }
            } catch (Exception ignored) {
            }
            try {
                if (ws != null) {
                    ws.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends UTF-8 text as a non-binary message; a rejected send throws, and tryUpload's catch
     * turns that into a false return.
     */
    private static void sendText(DataChannel dc, String text) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(text.getBytes("UTF-8"));
        if (!dc.send(new DataChannel.Buffer(bb, false))) {
            throw new Exception("DataChannel 发送失败");
        }
    }

    private static String toWsBase(String server) {
        String s = server.trim();
        if (s.startsWith("https://")) {
            return "wss://" + s.substring(8);
        }
        if (s.startsWith("http://")) {
            return "ws://" + s.substring(7);
        }
        return "ws://" + s;
    }

    /**
     * Synchronized so concurrent first calls initialize WebRTC once, and later calls return the
     * cached result without retrying.
     */
    private static synchronized PeerConnectionFactory factory(Context ctx) {
        if (factory == null && !factoryTried) {
            factoryTried = true;
            try {
                PeerConnectionFactory.InitializationOptions opts =
                        PeerConnectionFactory.InitializationOptions.builder(ctx.getApplicationContext())
                                .setEnableInternalTracer(false)
                                .createInitializationOptions();
                PeerConnectionFactory.initialize(opts);
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            } catch (Throwable t) {
                Log.w(TAG, "WebRTC 初始化失败：" + t);
                factory = null;
            }
        }
        return factory;
    }

    /**
     * Ignores every callback; it is used where set-description results are not checked, and as the
     * base for the offer observer, which overrides the create callbacks.
     */
    private static class NoopSdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
