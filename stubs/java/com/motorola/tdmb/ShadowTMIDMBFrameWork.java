/*
 * Stand-in for the phone's T-DMB tuner and its driver library TMI_dmbfw_moto_jni, which are not
 * rebuilt here: a Robolectric shadow of TMIDMBFrameWork's native methods.
 *
 * What is on air comes from the text file named by the system property tdmb.air (default
 * stubs/air.txt), one service a line: "type eidx freq sid cid signal name". No readable air file
 * means no tuner. A signal figure below 10 is weak. Notices go back through TMIDMBFrameWork's
 * Notify methods from the tuner's own thread. A stream is a run of 188-byte packets, one for each
 * 10 ms; captures and the still frame of a recording are JPEG pictures drawn from the service that
 * plays. Like the phone, it keeps /data/mdtv and the default radio pictures under
 * /system/etc/TDMB/res/contents (copied from stubs/res).
 */
package com.motorola.tdmb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@Implements(TMIDMBFrameWork.class)
public class ShadowTMIDMBFrameWork {
    static final int PACKET_SIZE = 188;
    static final int PACKET_MS = 10;
    static final int WEAK_SIGNAL = 10;
    static final int TUNING_MS = 100;
    static final int SCAN_STEP_MS = 50;
    static final String SYSTEM_CONTENTS = "/system/etc/TDMB/res/contents/";

    private static final ScheduledExecutorService tuner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tuner");
        t.setDaemon(true);
        return t;
    });

    static class Service {
        byte type;
        int eidx, freq, sid, cid, signal;
        String name;
    }

    @RealObject private TMIDMBFrameWork framework;

    List<Service> air = null;
    private volatile boolean scanning = false;
    Service playing = null;
    private long playStart = 0;
    private boolean surfaceReady = false;
    int volume = 0;
    byte timeMachineDirection = 0;
    int timeMachineSeconds = 0;

    private Service recService = null;
    private String recPath = null;
    private long recStart = 0;
    private ScheduledFuture<?> recLimit = null;
    private long recLimitMs = 0;

    String localFile = null;
    private int localDuration = 0;
    private int localPosition = 0;
    private long localResumedAt = 0;
    private boolean localPaused = false;
    private ScheduledFuture<?> localEnd = null;

    /** Notices on their way: sent now, or once a channel is tuned (TUNING_MS). */
    private static final AtomicInteger pending = new AtomicInteger();

    private static void notice(Runnable r, long delayMs) {
        pending.incrementAndGet();
        tuner.schedule(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public static boolean busy() {
        return pending.get() > 0;
    }

    /** Waits until the tuner has sent every notice on its way. */
    public static void settle() {
        while (pending.get() > 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implementation
    protected int Initialize() {
        List<Service> services = readAir();
        if (services == null) {
            return -1;
        }
        new File("/data/mdtv").mkdirs();
        new File(SYSTEM_CONTENTS).mkdirs();
        for (String name : new String[] {"tdmb_radio_default_l.png", "tdmb_radio_default_s.png"}) {
            try {
                Files.copy(Paths.get("stubs/res", name), Paths.get(SYSTEM_CONTENTS, name), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                return -2;
            }
        }
        air = services;
        return 0;
    }

    @Implementation
    protected synchronized int Finalize() {
        scanning = false;
        Stop();
        air = null;
        return 0;
    }

    private static List<Service> readAir() {
        File file = new File(System.getProperty("tdmb.air", "stubs/air.txt"));
        List<Service> services = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+", 7);
                Service s = new Service();
                s.type = Byte.parseByte(f[0]);
                s.eidx = Integer.parseInt(f[1]);
                s.freq = Integer.parseInt(f[2]);
                s.sid = Integer.parseInt(f[3]);
                s.cid = Integer.parseInt(f[4]);
                s.signal = Integer.parseInt(f[5]);
                s.name = f[6];
                services.add(s);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return services;
    }

    @Implementation
    protected int ScanStart(byte area) {
        if (air == null) {
            return -1;
        }
        final List<Service> services = air;
        scanning = true;
        for (int i = 0; i <= services.size(); i++) {
            final int step = i;
            notice(() -> {
                if (!scanning) {
                    return;
                }
                framework.NotifyChannelScanningProgress(step * 100 / Math.max(1, services.size()));
                if (step < services.size()) {
                    Service s = services.get(step);
                    framework.NotifyChannelInfo(s.type, s.eidx, s.freq, s.sid, s.cid, s.name, (byte) 0);
                } else {
                    scanning = false;
                    framework.NotifyChannelInfo((byte) 0, 0, 0, 0, 0, null, (byte) 1);
                }
            }, (i + 1) * SCAN_STEP_MS);
        }
        return 0;
    }

    @Implementation
    protected int ScanStop() {
        scanning = false;
        return 0;
    }

    @Implementation
    protected int LoadChannelList() {
        return air == null ? -1 : 0;
    }

    @Implementation
    protected synchronized int Play(byte type, int eidx, int freq, int sid, int cid) {
        Service found = null;
        if (air != null) {
            for (Service s : air) {
                if (s.type == type && s.eidx == eidx && s.freq == freq && s.sid == sid && s.cid == cid) {
                    found = s;
                }
            }
        }
        if (found == null) {
            return -1;
        }
        if (recService != null) {
            endRecording(TDMBChannelList.REC_NOSVC);
        }
        stopLocal();
        playing = found;
        playStart = System.currentTimeMillis();
        final Service s = found;
        notice(() -> {
            framework.StartPlayingNotify(s.type);
            if (s.signal < WEAK_SIGNAL) {
                framework.IsWeakSignalNotify((byte) 1);
            }
        }, TUNING_MS);
        return 0;
    }

    @Implementation
    protected void PlayInActivate(byte type) {
    }

    @Implementation
    protected void PlayActivate() {
    }

    @Implementation
    protected synchronized void Stop() {
        if (recService != null) {
            endRecording(TDMBChannelList.REC_NOSVC);
        }
        stopLocal();
        playing = null;
    }

    @Implementation
    protected int InitSurface() {
        surfaceReady = ReflectionHelpers.getField(framework, "mSurfaceHolder") != null;
        return surfaceReady ? 0 : -1;
    }

    @Implementation
    protected void ReleaseSurface() {
        surfaceReady = false;
    }

    @Implementation
    protected void SetVolume(int volume) {
        this.volume = volume;
    }

    @Implementation
    protected void SetTimeMachine(byte direction, int seconds) {
        timeMachineDirection = direction;
        timeMachineSeconds = seconds;
    }

    @Implementation
    protected void ShowLastFrame() {
    }

    /** Draws count frames of what plays (a TV service or a local file) as prefix_N.jpg. */
    @Implementation
    protected synchronized int ScreenCapture(final String prefix, final short count, int maxSize) {
        final int seed;
        if (playing != null && playing.type == 0) {
            seed = playing.sid;
        } else if (localFile != null) {
            seed = localFile.hashCode();
        } else {
            return -1;
        }
        final int position = localFile != null ? GetTimeStamp() : (int) (System.currentTimeMillis() - playStart);
        notice(() -> {
            int ret = 0;
            for (int i = 0; i < count; i++) {
                if (!writeFrame(new File(prefix + "_" + i + ".jpg"), seed, position / PACKET_MS + i)) {
                    ret = -1;
                }
            }
            framework.CompleteScreenCaptureNotify(ret, prefix, count);
        }, 0);
        return 0;
    }

    static boolean writeFrame(File file, int seed, int frame) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((int) ((seed * 2654435761L) & 0xffffff)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect((frame * 8) % 320, 100, 40, 40);
        g.dispose();
        try {
            return ImageIO.write(image, "jpg", file);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Records what plays into path; a TV service also leaves its still frame beside it (.tpg).
     * The recording ends by itself at the time limit or when maxSize bytes are written.
     */
    @Implementation
    protected synchronized int RecStart(String path, int maxDurationMs, int maxSize) {
        if (playing == null || recService != null) {
            return -1;
        }
        if (playing.type == 0) {
            int dot = path.lastIndexOf('.');
            String still = (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + DMBContext.VIDEO_THUM_FORMAT;
            if (!writeFrame(new File(still), playing.sid, 0)) {
                return -1;
            }
        }
        recService = playing;
        recPath = path;
        recStart = System.currentTimeMillis();
        long sizeMs = (long) maxSize / PACKET_SIZE * PACKET_MS;
        final int result = sizeMs < maxDurationMs ? TDMBChannelList.REC_LOWMEM : TDMBChannelList.REC_TIMELIMIT;
        recLimitMs = Math.min(sizeMs, maxDurationMs);
        recLimit = tuner.schedule(() -> {
            synchronized (ShadowTMIDMBFrameWork.this) {
                if (recService != null) {
                    endRecording(result);
                }
            }
        }, recLimitMs, TimeUnit.MILLISECONDS);
        return 0;
    }

    @Implementation
    protected synchronized int RecStop() {
        if (recService == null) {
            return -1;
        }
        endRecording(TDMBChannelList.REC_SUCCESS);
        return 0;
    }

    private void endRecording(final int result) {
        long packets = Math.min(System.currentTimeMillis() - recStart, recLimitMs) / PACKET_MS;
        recLimit.cancel(false);
        int ret = result;
        try (OutputStream out = new FileOutputStream(recPath)) {
            byte[] packet = new byte[PACKET_SIZE];
            for (long i = 0; i < packets; i++) {
                packet[0] = 0x47;
                packet[1] = (byte) (recService.sid >> 8);
                packet[2] = (byte) recService.sid;
                packet[3] = (byte) i;
                out.write(packet);
            }
        } catch (IOException e) {
            ret = -1;
        }
        recService = null;
        final int notice = ret;
        notice(() -> framework.RecordingCompleteNotify(notice), 0);
    }

    @Implementation
    protected int GetRecordingDuration() {
        return recService == null ? 0 : (int) (System.currentTimeMillis() - recStart);
    }

    @Implementation
    protected int GetDuration() {
        return localFile == null ? 0 : localDuration;
    }

    @Implementation
    protected int GetFileDuration(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return -1;
        }
        return (int) (file.length() / PACKET_SIZE * PACKET_MS);
    }

    @Implementation
    protected synchronized int PlayLocalFile(String path) {
        int duration = GetFileDuration(path);
        if (duration < 0) {
            return -1;
        }
        stopLocal();
        localFile = path;
        localDuration = duration;
        localPosition = 0;
        localPaused = false;
        runLocalClock();
        notice(() -> framework.StartPlayingNotify((byte) 0), TUNING_MS);
        return 0;
    }

    private void runLocalClock() {
        localResumedAt = System.currentTimeMillis();
        localEnd = tuner.schedule(() -> {
            synchronized (ShadowTMIDMBFrameWork.this) {
                localFile = null;
            }
            framework.LocalPlayCompleteNotify();
        }, localDuration - localPosition, TimeUnit.MILLISECONDS);
    }

    private void stopLocal() {
        if (localEnd != null) {
            localEnd.cancel(false);
        }
        localFile = null;
    }

    @Implementation
    protected synchronized int Pause() {
        if (localFile == null || localPaused) {
            return -1;
        }
        localPosition = GetTimeStamp();
        localEnd.cancel(false);
        localPaused = true;
        return 0;
    }

    @Implementation
    protected synchronized int Resume() {
        if (localFile == null || !localPaused) {
            return -1;
        }
        localPaused = false;
        runLocalClock();
        return 0;
    }

    @Implementation
    protected synchronized int Seek(int position) {
        if (localFile == null) {
            return -1;
        }
        localPosition = Math.max(0, Math.min(position, localDuration));
        if (!localPaused) {
            localEnd.cancel(false);
            runLocalClock();
        }
        return 0;
    }

    @Implementation
    protected synchronized int GetTimeStamp() {
        if (localFile == null) {
            return 0;
        }
        if (localPaused) {
            return localPosition;
        }
        return (int) Math.min(localDuration, localPosition + System.currentTimeMillis() - localResumedAt);
    }

    /** Reports the figures of the service that plays; its signal figure sets them. */
    @Implementation
    protected synchronized int GetBaseBandStatistics() {
        if (playing == null) {
            return -1;
        }
        final Service s = playing;
        final int packets = (int) ((System.currentTimeMillis() - playStart) / PACKET_MS);
        notice(() -> {
            int ber = Math.max(0, 30 - s.signal) * 100;
            framework.BaseBandStatisticsNotify(s.signal, ber, s.signal * 2 - 100, s.signal - 90, 1,
                    s.signal < WEAK_SIGNAL ? 0 : 1, s.freq, 1, packets, (int) ((long) packets * ber / 100000), ber * 10);
        }, 0);
        return 0;
    }
}
