/*
 * Base for the Robolectric job tests. Before each test it creates fresh temporary folders, starts
 * a CloudStub and a ComputerStub on system-chosen ports, and builds a Launch.Host that drives the
 * app. Its helpers wrap host steps for tapping, reading the screen and waiting with a failure
 * message. pair() pairs straight through ApiClient, bypassing the screens. After each test, every
 * service is destroyed and both servers are stopped.
 */
package com.midedex.app;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.midedex.stubs.CloudStub;
import com.midedex.stubs.ComputerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone (Launch.Host) with the computer and cloud stand-ins running, for the job tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.Task.class)
public abstract class AppCase {
    /**
     * The pairing code ComputerStub is started with; tests type it or pass it to pair.
     */
    static final String CODE = "123456";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Launch.Host host;
    ComputerStub pc;
    CloudStub cloud;
    File pcData, cloudData;

    @Before public void phone() throws Exception {
        // a new phone process: the queue singleton of an earlier test holds its context
        Field f = UploadQueue.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
        host = new Launch.Host();
        cloudData = tmp.newFolder("cloud");
        pcData = tmp.newFolder("pc");
        cloud = CloudStub.start(0, cloudData, "s", 1 << 24);
        // Two projects given as id:name pairs, with inbox first; the cloud server starts first
        // because its address is passed here.
        pc = ComputerStub.start(0, pcData, CODE, "inbox:收件箱,site:工地A", cloudBase(), "s", 3600);
    }

    @After public void down() {
        // Destroys every service the host started so none keeps running into the next test.
        for (org.robolectric.android.controller.ServiceController<?> s : host.services.values()) s.destroy();
        pc.stop();
        cloud.stop();
    }

    String base() { return "http://127.0.0.1:" + pc.port(); }

    String cloudBase() { return "http://127.0.0.1:" + cloud.port(); }

    void pair() throws Exception {
        ApiClient.PairResult r = ApiClient.pair(host.app, base(), CODE, false);
        // Saves the project list from the pairing reply so screens that show project names have
        // them.
        ApiClient.saveProjects(host.app, r.state.optJSONArray("projects"));
    }

    Activity start() { return host.start(); }

    void tap(String what) throws Exception { host.step("tap:" + what); }

    String screen() { return host.screen(""); }

    String toast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    /**
     * On timeout the failure message carries the current screen text.
     */
    void until(String what, BooleanSupplier done, long ms) { if (!host.waitFor(done, ms)) fail(what + "\n" + screen()); }

    void see(String text, long ms) { until(text, () -> screen().contains(text), ms); }

    File file(String name, int size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        byte[] b = new byte[size];
        // A fixed byte pattern, e.g. i=8 gives 8*31+1=249, so contents are reproducible and byte
        // comparisons mean something.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + i / 7);
        Files.write(f.toPath(), b);
        return f;
    }

    /** A real PNG image, drawn with the JDK (the stub scales it with ImageIO). */
    File png(String name, int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Left half one colour and right half another, so the image is not uniform.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, x < w / 2 ? 0x2E7D32 : 0xFFFFFF);
        File f = new File(tmp.getRoot(), name);
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    /** A file that the computer stub stored in a project. */
    File stored(String project, String name) { return new File(pcData, "projects/" + project + "/" + name); }
}
