// Stands in for the native BASS audio engine: does its real work (HTTP streaming, ICY tags, states, syncs) short of sound; there is no audio device here, so no sound is output.
package com.un4seen.bass;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
    public static final int BASS_ERROR_ALREADY = 14;
    private static final int BASS_OK = 0, BASS_ERROR_FILEOPEN = 2, BASS_ERROR_HANDLE = 5, BASS_ERROR_POSITION = 7,
            BASS_ERROR_INIT = 8, BASS_ERROR_NOPLAY = 24, BASS_ERROR_NOTAVAIL = 37;

    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_AGENT = 16;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;
    public static final int BASS_CONFIG_NET_PREBUF_WAIT = 60;

    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_STALL = 6;
    public static final int BASS_SYNC_DOWNLOAD = 7;
    public static final int BASS_SYNC_OGG_CHANGE = 12;
    private static final int SYNC_FLAGS = 0x80000000 | 0x40000000 | 0x20000000; // ONETIME, MIXTIME, THREAD

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;
    private static final int BASS_TAG_HTTP = 3, BASS_TAG_ICY = 4;
    private static final int BASS_FILEPOS_CURRENT = 0, BASS_FILEPOS_DOWNLOAD = 1, BASS_FILEPOS_END = 2,
            BASS_FILEPOS_BUFFERING = 9;
    private static final int BASS_CTYPE_STREAM_MP3 = 0x10005;

    private static final int RATE = 16000; // bytes per second of play time (128 kbit/s)
    private static final int TIMEOUT = 5000, STALL_MS = 2000;

    public static class BASS_CHANNELINFO {
        public int freq, chans, flags, ctype, origres, plugin, sample;
        public String filename;
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
    private static final Map<Integer, Object> config = new ConcurrentHashMap<>();
    private static final Map<String, Integer> plugins = new ConcurrentHashMap<>();
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private static final AtomicInteger handles = new AtomicInteger(0x10000);
    private static volatile boolean initialized;
    private static Timer ticker;

    private static boolean fail(int code) {
        error.set(code);
        return false;
    }

    private static Stream get(int handle) {
        Stream s = streams.get(handle);
        error.set(s == null ? BASS_ERROR_HANDLE : BASS_OK);
        return s;
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    /**
     * Ignores device, frequency and flags and opens no output device, unlike real BASS; it only
     * marks the library as initialized so that streams can be created.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialized) return fail(BASS_ERROR_ALREADY);
        initialized = true;
        error.set(BASS_OK);
        return true;
    }

    public static synchronized boolean BASS_Free() {
        if (!initialized) return fail(BASS_ERROR_INIT);
        for (int handle : streams.keySet()) BASS_StreamFree(handle);
        initialized = false;
        error.set(BASS_OK);
        return true;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        return BASS_SetConfigPtr(option, value);
    }

    /**
     * Accepts and stores any option, where real BASS rejects unknown ones. Only NET_AGENT and
     * NET_PREBUF_WAIT are ever read back, by connect and BASS_StreamCreateURL.
     */
    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (value == null) config.remove(option);
        else config.put(option, value);
        error.set(BASS_OK);
        return true;
    }

    /**
     * Loads no library and never fails. A new file name gets a fresh handle and a repeated name
     * gets the same handle back, where real BASS reports a plugin that is already loaded as an
     * error.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        error.set(BASS_OK);
        return plugins.computeIfAbsent(file, f -> handles.incrementAndGet());
    }

    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (!initialized) {
            fail(BASS_ERROR_INIT);
            return 0;
        }
        Stream s = new Stream(handles.incrementAndGet(), url, flags, proc, user);
        streams.put(s.handle, s);
        if (!s.connect(offset)) {
            streams.remove(s.handle);
            return 0;
        }
        startTicker();
        Object wait = config.get(BASS_CONFIG_NET_PREBUF_WAIT);
        if (wait != null && (Integer) wait != 0) s.prebuffer();
        return s.handle;
    }

    public static boolean BASS_StreamFree(int handle) {
        Stream s = streams.remove(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE);
        s.close();
        error.set(BASS_OK);
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = get(handle);
        if (s == null) return -1;
        switch (mode) {
            case BASS_FILEPOS_CURRENT: return s.position();
            case BASS_FILEPOS_DOWNLOAD: return s.avail;
            case BASS_FILEPOS_END: return s.length >= 0 ? s.length : s.avail;
            // Buffering is all or nothing here: 100 until data has flowed or while stalled,
            // otherwise 0. Real BASS reports the actual percentage.
            case BASS_FILEPOS_BUFFERING: return !s.flowing || s.stalled ? 100 : 0; // % of buffering still to do
        }
        fail(BASS_ERROR_NOTAVAIL);
        return -1;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Stream s = get(handle);
        if (s == null) return BASS_ACTIVE_STOPPED;
        return s.state == BASS_ACTIVE_PLAYING && s.stalled ? BASS_ACTIVE_STALLED : s.state;
    }

    /**
     * Ignores restart, so play always resumes from the current position; real BASS restarts from
     * the beginning when restart is true.
     */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = get(handle);
        if (s == null) return false;
        s.setState(BASS_ACTIVE_PLAYING);
        return true;
    }

    public static boolean BASS_ChannelPause(int handle) {
        Stream s = get(handle);
        if (s == null) return false;
        if (s.state != BASS_ACTIVE_PLAYING) return fail(s.state == BASS_ACTIVE_PAUSED ? BASS_ERROR_ALREADY : BASS_ERROR_NOPLAY);
        s.setState(BASS_ACTIVE_PAUSED);
        return true;
    }

    // URL streams are made with AUTOFREE here, so stopping one frees it
    public static boolean BASS_ChannelStop(int handle) {
        // Frees the stream whatever its flags, where real BASS frees only AUTOFREE streams and
        // otherwise just stops them.
        return BASS_StreamFree(handle);
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Stream s = get(handle);
        if (s == null) return false;
        // Reports fixed values: every stream is 44.1 kHz stereo MP3, whatever the server sends,
        // because nothing is decoded.
        info.freq = 44100;
        info.chans = 2;
        info.flags = s.flags;
        info.ctype = BASS_CTYPE_STREAM_MP3;
        info.filename = s.url;
        return true;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = get(handle);
        if (s == null) return null;
        Object r = tags == BASS_TAG_META ? s.meta : tags == BASS_TAG_HTTP ? s.http : tags == BASS_TAG_ICY ? s.icy : null;
        if (r == null) fail(BASS_ERROR_NOTAVAIL);
        return r;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Stream s = get(handle);
        if (s == null) return -1;
        if (mode == BASS_POS_BYTE && s.length >= 0) return s.length;
        fail(BASS_ERROR_NOTAVAIL);
        return -1;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Stream s = get(handle);
        if (s == null) return -1;
        if (mode == BASS_POS_BYTE) return s.position();
        fail(BASS_ERROR_NOTAVAIL);
        return -1;
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream s = get(handle);
        if (s == null) return false;
        if (mode != BASS_POS_BYTE || pos < 0 || pos >= s.length) return fail(BASS_ERROR_POSITION);
        return s.connect(pos);
    }

    /**
     * Positions and lengths here count bytes of the downloaded file, turned into seconds at a
     * fixed 16000 per second, so 32000 gives 2.0. Real BASS counts bytes of decoded sample data in
     * the channel's own format.
     */
    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        return get(handle) == null ? -1 : (double) pos / RATE;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        return get(handle) == null ? -1 : (long) (pos * RATE);
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = get(handle);
        if (s == null) return 0;
        int id = handles.incrementAndGet();
        // Strips the ONETIME, MIXTIME and THREAD flags and ignores param, so a one-time sync fires
        // every time its event recurs. Syncs run on the ticker or reader thread, and OGG_CHANGE is
        // never fired.
        s.syncs.add(new Sync(id, type & ~SYNC_FLAGS, proc, user));
        return id;
    }

    private static synchronized void startTicker() {
        if (ticker != null) return;
        ticker = new Timer("BASS ticker", true);
        ticker.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Stream s : streams.values()) {
                    try {
                        s.tick();
                    } catch (RuntimeException e) {
                        e.printStackTrace(); // a throwing SYNCPROC must not end the ticker
                    }
                }
            }
        }, 100, 100);
    }

    private static final class Sync {
        final int id, type;
        final SYNCPROC proc;
        final Object user;

        Sync(int id, int type, SYNCPROC proc, Object user) {
            this.id = id;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    // One URL stream. gen counts connections: a reader whose gen is no longer current stops.
    private static final class Stream {
        final int handle, flags;
        final String url;
        final DOWNLOADPROC proc;
        final Object user;
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        volatile int state = BASS_ACTIVE_STOPPED, gen, metaint;
        volatile boolean stalled, flowing, done, freed;
        volatile long length = -1, avail, pos, tick, lastData;
        volatile String meta;
        volatile String[] http, icy;

        Stream(int handle, String url, int flags, DOWNLOADPROC proc, Object user) {
            this.handle = handle;
            this.url = url;
            this.flags = flags;
            this.proc = proc;
            this.user = user;
        }

        void fire(int type, int data) {
            for (Sync y : syncs) if (y.type == type) y.proc.SYNCPROC(y.id, handle, data, y.user);
        }

        // play position: advances with play time, never past the data downloaded so far
        synchronized long position() {
            long now = System.currentTimeMillis();
            if (state == BASS_ACTIVE_PLAYING) pos = Math.min(avail, pos + (now - tick) * (RATE / 1000));
            tick = now;
            return pos;
        }

        synchronized void setState(int s) {
            position();
            state = s;
        }

        synchronized void close() {
            freed = true;
            gen++;
            state = BASS_ACTIVE_STOPPED;
        }

        boolean connect(long offset) {
            HttpURLConnection c;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("Icy-MetaData", "1");
                Object agent = config.get(BASS_CONFIG_NET_AGENT);
                if (agent != null) c.setRequestProperty("User-Agent", agent.toString());
                if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
                c.setConnectTimeout(TIMEOUT);
                c.setReadTimeout(TIMEOUT);
                int code = c.getResponseCode();
                if (code / 100 != 2 || offset > 0 && code != 206) {
                    c.disconnect();
                    return fail(offset > 0 ? BASS_ERROR_POSITION : BASS_ERROR_FILEOPEN);
                }
            } catch (IOException e) {
                return fail(BASS_ERROR_FILEOPEN);
            }
            List<String> all = new ArrayList<>(), icyOnly = new ArrayList<>();
            for (int i = 0; c.getHeaderField(i) != null; i++) {
                String key = c.getHeaderFieldKey(i);
                String line = key == null ? c.getHeaderField(i) : key + ": " + c.getHeaderField(i);
                all.add(line);
                if (key != null && key.toLowerCase().startsWith("icy-")) icyOnly.add(line);
            }
            String range = c.getHeaderField("Content-Range");
            long len = c.getContentLengthLong();
            int metaint = c.getHeaderFieldInt("icy-metaint", 0);
            int g;
            synchronized (this) {
                if (freed) {
                    c.disconnect();
                    return fail(BASS_ERROR_HANDLE);
                }
                g = ++gen;
                http = all.toArray(new String[0]);
                icy = icyOnly.isEmpty() ? null : icyOnly.toArray(new String[0]);
                length = range != null ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1))
                        : len < 0 ? -1 : offset + len;
                this.metaint = metaint;
                avail = pos = offset;
                tick = lastData = System.currentTimeMillis();
                stalled = flowing = done = false;
            }
            if ((flags & BASS_STREAM_STATUS) != 0 && proc != null) {
                byte[] b = (String.join("\0", all) + "\0\0").getBytes(StandardCharsets.UTF_8);
                proc.DOWNLOADPROC(ByteBuffer.wrap(b), 0, user);
            }
            Thread t = new Thread(() -> read(c, g, metaint), "BASS stream " + handle);
            t.setDaemon(true);
            t.start();
            error.set(BASS_OK);
            return true;
        }

        // PREBUF_WAIT, within TIMEOUT: until data flows (this stand-in's prebuffer, as BUFFERING reports it) and,
        // on an ICY stream, the first title is in
        void prebuffer() {
            long end = System.currentTimeMillis() + TIMEOUT;
            while ((!flowing || metaint > 0 && meta == null) && !done && !freed && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        // reader thread: takes in the body, passes audio bytes on (nothing decodes them) and ICY blocks to the tags
        private void read(HttpURLConnection c, int g, int metaint) {
            byte[] buf = new byte[8192];
            try (InputStream in = c.getInputStream()) {
                int left = metaint;
                for (int n; (n = next(in, buf, 0, metaint > 0 ? Math.min(left, buf.length) : buf.length, g)) >= 0; ) {
                    data(g, buf, n);
                    if (metaint > 0 && (left -= n) == 0) {
                        left = metaint;
                        fully(in, buf, 1, g);
                        int size = (buf[0] & 0xff) * 16;
                        fully(in, buf, size, g);
                        String text = new String(buf, 0, size, StandardCharsets.UTF_8).replace("\0", "");
                        if (!text.isEmpty() && !text.equals(meta) && g == gen) {
                            meta = text;
                            fire(BASS_SYNC_META, 0);
                        }
                    }
                }
            } catch (IOException e) {
                // the connection dropped, or a free/seek ended it
            }
            c.disconnect();
            synchronized (this) {
                if (g != gen) return;
                done = true;
            }
            fire(BASS_SYNC_DOWNLOAD, 0);
            if (proc != null) proc.DOWNLOADPROC(null, 0, user);
        }

        private int next(InputStream in, byte[] b, int off, int len, int g) throws IOException {
            while (true) {
                if (g != gen) throw new EOFException();
                try {
                    return in.read(b, off, len);
                } catch (SocketTimeoutException e) {
                    // no data yet: keep waiting (the ticker reports the stall)
                }
            }
        }

        private void fully(InputStream in, byte[] b, int len, int g) throws IOException {
            for (int got = 0, k; got < len; got += k) {
                if ((k = next(in, b, got, len - got, g)) < 0) throw new EOFException();
            }
        }

        private void data(int g, byte[] b, int n) {
            boolean resumed;
            synchronized (this) {
                if (g != gen) return;
                avail += n;
                lastData = System.currentTimeMillis();
                flowing = true;
                resumed = stalled;
                stalled = false;
            }
            if (resumed) fire(BASS_SYNC_STALL, 1);
            if (proc != null) proc.DOWNLOADPROC(ByteBuffer.wrap(b, 0, n), n, user);
        }

        // every 100 ms: END once play time reaches the end of a finished download, STALL when data stops
        void tick() {
            int sync;
            synchronized (this) {
                long p = position();
                if (state != BASS_ACTIVE_PLAYING) return;
                if (done && p >= avail) {
                    state = BASS_ACTIVE_STOPPED;
                    sync = BASS_SYNC_END;
                } else if (!done && !stalled && System.currentTimeMillis() - lastData > STALL_MS) {
                    stalled = true;
                    sync = BASS_SYNC_STALL;
                } else {
                    return;
                }
            }
            fire(sync, 0);
            if (sync == BASS_SYNC_END && (flags & BASS_STREAM_AUTOFREE) != 0) BASS_StreamFree(handle);
        }
    }
}
