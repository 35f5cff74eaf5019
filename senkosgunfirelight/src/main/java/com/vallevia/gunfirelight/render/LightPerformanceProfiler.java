/*
 * Times the world and hand lighting passes over one 30-second session. CPU time comes from
 * System.nanoTime, and GPU time comes from timestamp queries when OpenGL 3.3 or ARB_timer_query is
 * present. start allocates the query pool and the pass slots, and each pass is bracketed by
 * beginPass and endPass, which share a token. beginFrame polls finished GPU queries; after the
 * deadline it waits up to two more seconds for outstanding results, then finish logs the report
 * and posts it to chat. Samples go into per-kind Stats, and a GPU failure drops profiling to
 * CPU-only timing for the rest of the session.
 */
package com.vallevia.gunfirelight.render;

import com.vallevia.gunfirelight.SenkosGunfireLight;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/** Measures one 30-second lighting session in the world and hand paths. */
public final class LightPerformanceProfiler {
    public static final int WORLD = 0;
    public static final int HAND = 1;
    private static final long DURATION = 30_000_000_000L;
    /**
     * Extra time beginFrame waits after DURATION for busy GPU queries to resolve.
     */
    private static final long DRAIN = 2_000_000_000L;
    /**
     * Each GPU slot owns a begin and an end timestamp query; at most 64 passes can await GPU
     * results, and at most 32 can be open at once.
     */
    private static final int GPU_SLOTS = 64;
    private static final int CPU_SLOTS = 32;
    private static final Pass[] PASSES = new Pass[CPU_SLOTS];
    private static final Query[] QUERIES = new Query[GPU_SLOTS];
    /**
     * Indexed by WORLD and HAND.
     */
    private static Stats[] cpu, gpu;
    private static Stats sources;
    private static boolean session, recording, gpuAvailable;
    private static long started, deadline, gpuDropped, cpuDropped;
    private static int serial;
    private static String last = "No lighting profile recorded. Use /gunfirelight profile.";

    private LightPerformanceProfiler() {}

    public static boolean active() { return session; }

    public static void start() {
        // clear deletes any queries left by a previous session before new ones are created.
        clear();
        cpu = new Stats[]{new Stats(), new Stats()};
        gpu = new Stats[]{new Stats(), new Stats()};
        sources = new Stats();
        cpuDropped = gpuDropped = 0L;
        gpuAvailable = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_timer_query;
        if (gpuAvailable) {
            try {
                for (int i = 0; i < GPU_SLOTS; ++i) {
                    Query q = new Query();
                    QUERIES[i] = q;
                    q.begin = GL15.glGenQueries();
                    q.end = GL15.glGenQueries();
                }
            } catch (RuntimeException | LinkageError t) {
                // A failure partway through deletes the queries already created, and profiling
                // continues on the CPU only.
                deleteQueries();
                gpuAvailable = false;
                SenkosGunfireLight.LOG.warn("GPU lighting timestamps unavailable; profiling CPU only", t);
            }
        }
        for (int i = 0; i < CPU_SLOTS; ++i) PASSES[i] = new Pass();
        started = System.nanoTime();
        deadline = started + DURATION;
        recording = session = true;
        last = "Recording lighting costs for 30 seconds; "
            + (gpuAvailable ? "GPU timestamps enabled" : "GPU timestamps unavailable") + ".";
        SenkosGunfireLight.LOG.info("[GunfireLight profile] {}", last);
    }

    public static void beginFrame() {
        if (!session) return;
        poll();
        long now = System.nanoTime();
        if (now >= deadline) recording = false;
        // finish runs once no query is busy, or once two seconds have passed since the deadline.
        if (!recording && (pending() == 0 || now - deadline >= DRAIN)) finish();
    }

    /**
     * @return a non-negative invocation token, or -1.
     */
    public static int beginPass(int kind) {
        // Returns -1 outside a recording session or for an unknown kind; endPass ignores -1.
        if (!session || !recording || kind < WORLD || kind > HAND) return -1;
        long now = System.nanoTime();
        if (now >= deadline) { recording = false; return -1; }
        int slot = -1;
        // When all 32 pass slots are open, the call is dropped and counted in cpuDropped.
        for (int i = 0; i < CPU_SLOTS; ++i) if (!PASSES[i].open) { slot = i; break; }
        if (slot < 0) { ++cpuDropped; return -1; }
        Pass p = PASSES[slot];
        p.open = true;
        p.kind = kind;
        p.started = now;
        p.query = -1;
        // The low 5 bits hold the slot (0..31) and the bits above hold a 26-bit serial, so the
        // token is never negative; serial 3 in slot 2 gives (3 << 5) | 2 = 98. endPass finds the
        // slot from the low bits and rejects a token left from an earlier use of that slot.
        p.token = ((++serial & 0x03ff_ffff) << 5) | slot;
        if (gpuAvailable) {
            try {
                for (int i = 0; i < GPU_SLOTS; ++i) {
                    // Takes the first free query and writes its begin timestamp; the query stays
                    // busy until poll has read both results.
                    if (QUERIES[i].busy) continue;
                    Query q = QUERIES[i];
                    q.busy = true;
                    q.pending = false;
                    q.kind = kind;
                    p.query = i;
                    GL33.glQueryCounter(q.begin, GL33.GL_TIMESTAMP);
                    break;
                }
                // With all 64 queries busy, CPU time is still measured, but the GPU sample is
                // counted as dropped.
                if (p.query < 0) ++gpuDropped;
            } catch (RuntimeException | LinkageError t) {
                disableGpu(t);
                p.query = -1;
            }
        }
        return p.token;
    }

    public static void endPass(int token) {
        if (!session || token < 0) return;
        Pass p = PASSES[token & 31];
        if (!p.open || p.token != token) return;
        if (p.query >= 0 && gpuAvailable) {
            Query q = QUERIES[p.query];
            try {
                GL33.glQueryCounter(q.end, GL33.GL_TIMESTAMP);
                // poll may read the query only after this; a query that was begun but never ended
                // stays busy and is later counted as dropped.
                q.pending = true;
            } catch (RuntimeException | LinkageError t) {
                disableGpu(t);
            }
        }
        // CPU time covers everything between beginPass and endPass, including the caller's early
        // exits.
        cpu[p.kind].add(System.nanoTime() - p.started);
        p.open = false;
    }

    public static void recordSources(long durationNanos) {
        if (!session || !recording || System.nanoTime() >= deadline) return;
        sources.add(durationNanos);
    }

    private static void poll() {
        if (!gpuAvailable) return;
        try {
            for (Query q : QUERIES) {
                if (!q.pending) continue;
                // Both timestamps must be available; otherwise the query is checked again on the
                // next frame.
                if (GL15.glGetQueryObjecti(q.end, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
                if (GL15.glGetQueryObjecti(q.begin, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
                long begin = GL33.glGetQueryObjectui64(q.begin, GL15.GL_QUERY_RESULT);
                long end = GL33.glGetQueryObjectui64(q.end, GL15.GL_QUERY_RESULT);
                // An end before begin is counted as dropped rather than recorded.
                if (end >= begin) gpu[q.kind].add(end - begin);
                else ++gpuDropped;
                q.busy = q.pending = false;
            }
        } catch (RuntimeException | LinkageError t) {
            disableGpu(t);
        }
    }

    private static void disableGpu(Throwable t) {
        // Busy queries are counted before gpuAvailable is cleared, because pending returns 0
        // afterwards.
        gpuDropped += pending();
        gpuAvailable = false;
        SenkosGunfireLight.LOG.warn("GPU lighting timestamps failed; profiling CPU only", t);
        deleteQueries();
    }

    private static int pending() {
        if (!gpuAvailable) return 0;
        int count = 0;
        for (Query q : QUERIES) if (q.busy) ++count;
        return count;
    }

    private static void finish() {
        // Queries still busy at this point never produce a sample, so they are counted as dropped.
        gpuDropped += pending();
        String world = "World " + summary(cpu[WORLD], gpu[WORLD]);
        String hand = "Hand " + summary(cpu[HAND], gpu[HAND]);
        String sourceText = "Sources CPU " + sources.describe()
            + "; dropped GPU=" + gpuDropped + ", CPU=" + cpuDropped + ".";
        String advice = "30s lighting profile: milliseconds per measured invocation (including culled calls), "
            + "not FPS or total frame time. World depth capture and lighting apply are separate calls.";
        last = advice + "\n" + world + "\n" + hand + "\n" + sourceText;
        recording = session = false;
        deleteQueries();
        // Each line is logged and, when a player exists, also sent to that player's chat.
        for (String line : new String[]{advice, world, hand, sourceText}) {
            SenkosGunfireLight.LOG.info("[GunfireLight profile] {}", line);
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) mc.f_91074_.m_213846_(Component.m_237113_("[GunfireLight] " + line));
        }
    }

    private static String summary(Stats c, Stats g) {
        // The GPU column reads unavailable when GPU timing was turned off during the session.
        return "CPU " + c.describe() + " | GPU " + (gpuAvailable ? g.describe() : "unavailable");
    }

    public static String status() {
        if (!session) return last;
        double left = Math.max(0.0, (deadline - System.nanoTime()) / 1_000_000_000.0);
        return String.format(Locale.ROOT, "Lighting profile: %.1fs remaining%s; world calls=%d, hand calls=%d, GPU pending=%d, GPU dropped=%d.",
            left, recording ? "" : " (collecting ready GPU results)",
            cpu[WORLD].count, cpu[HAND].count, pending(), gpuDropped);
    }

    public static void clear() {
        // Cancelling a running session replaces the report with a cancellation note.
        if (session) last = "Lighting profile canceled by renderer reset; no completed report.";
        recording = session = false;
        deleteQueries();
        gpuAvailable = false;
        // Pass slots are nulled; beginPass and endPass return before reading them while no session
        // is active.
        Arrays.fill(PASSES, null);
    }

    private static void deleteQueries() {
        for (int i = 0; i < GPU_SLOTS; ++i) {
            Query q = QUERIES[i];
            if (q == null) continue;
            if (q.begin != 0) GL15.glDeleteQueries(q.begin);
            if (q.end != 0) GL15.glDeleteQueries(q.end);
            QUERIES[i] = null;
        }
    }

    private static final class Query {
        int begin, end, kind;
        boolean busy, pending;
    }

    private static final class Pass {
        int token, kind, query;
        long started;
        boolean open;
    }

    public static final class Stats {
        /**
         * Ring buffer of the last 65536 samples, used for p95, while count, total and max cover
         * every sample.
         */
        private final long[] samples = new long[1 << 16];
        private long count, total, max;
        private int next, size;
        public void add(long nanos) {
            if (nanos < 0) return;
            ++count; total += nanos; max = Math.max(max, nanos);
            samples[next] = nanos;
            // The mask wraps the index back to 0 after 65535.
            next = (next + 1) & 0xffff;
            if (size < samples.length) ++size;
        }
        public long count() { return count; }
        public int retained() { return size; }
        public double mean() { return count == 0 ? 0.0 : (double)total / count; }
        public long max() { return max; }
        public long p95() {
            if (size == 0) return 0L;
            // Copying only the first size entries is enough before the ring first wraps, because
            // filling starts at index 0.
            long[] copy = Arrays.copyOf(samples, size);
            Arrays.sort(copy);
            // Nearest-rank 95th percentile: 20 samples give rank ceil(19) - 1 = 18, the 19th
            // smallest, and one sample gives rank 0.
            int rank = (int)Math.ceil(size * 0.95) - 1;
            return copy[rank];
        }
        public String describe() {
            if (count == 0) return "no samples";
            return String.format(Locale.ROOT, "avg %.3f / p95 %.3f / max %.3f ms (%d calls%s)",
                mean() / 1e6, p95() / 1e6, max / 1e6, count,
                count > size ? ", p95 last " + size : "");
        }
    }
}
