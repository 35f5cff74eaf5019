/*
 * Keeps up to capacity light sources in parallel arrays indexed by slot. A stack of free slots and
 * a dense active list with a back-index make allocation and removal constant time. Handles pair a
 * generation counter with the slot, so a stale handle stops resolving once its slot is freed or
 * reused. collect walks the active list, drops expired sources and culls by distance. It keeps the
 * best-scoring sources in a bounded min-heap, then sorts them and writes camera-relative 8-float
 * records.
 */
package com.vallevia.gunfirelight.source;

/**
 * Bounded runtime owner for transient dynamic-light sources. Not thread-safe.
 * At capacity, admission is rejected rather than evicting an unrelated source.
 */
public final class LightRegistry {
    private final int capacity;
    /**
     * active lists live slots in positions 0..size-1, and activePosition[slot] is that slot's
     * position in active. free holds unused slots in 0..freeCount-1.
     */
    private final int[] active, activePosition, free;
    /**
     * Holds the live handle for each slot, or 0 once the slot is freed. slot() compares against
     * it.
     */
    private final long[] token;
    private final double[] x, y, z, born, expires;
    private final float[] radius, red, green, blue, intensity;
    private final int[] priority;
    private final boolean[] fading;
    private int size, freeCount;
    private long generation = 1;
    /**
     * Scratch heap arrays for collect, sized to capacity, which is why collect's limit is also
     * capped at capacity.
     */
    private final int[] selected;
    private final double[] scores;
    private long rejected, culled;

    public LightRegistry(int capacity) {
        // The upper bound of 65536 keeps every slot index within the 16 low bits of a handle.
        if (capacity < 1 || capacity > 65536) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
        active = new int[capacity]; activePosition = new int[capacity]; free = new int[capacity];
        token = new long[capacity]; x = new double[capacity]; y = new double[capacity]; z = new double[capacity];
        born = new double[capacity]; expires = new double[capacity]; radius = new float[capacity];
        red = new float[capacity]; green = new float[capacity]; blue = new float[capacity]; intensity = new float[capacity];
        priority = new int[capacity]; fading = new boolean[capacity];
        selected = new int[capacity]; scores = new double[capacity];
        // Filled in reverse, so the first allocations pop slots 0, 1, 2 and so on.
        for (int i = 0; i < capacity; i++) free[i] = capacity - 1 - i;
        freeCount = capacity;
    }

    /**
     * Returns an opaque non-zero token made of a generation counter and a 16-bit slot index.
     * Radius, color and intensity are clamped to their upper limits; non-finite geometry
     * and negative color/intensity are rejected. Zero is the failure sentinel.
     */
    public long create(double newX, double newY, double newZ, float newRadius,
                      float newRed, float newGreen, float newBlue, float newIntensity,
                      double now, double lifetime, boolean shouldFade, int newPriority) {
        if (!valid(newX, newY, newZ, newRadius, newRed, newGreen, newBlue, newIntensity) ||
                !Double.isFinite(now) || !(lifetime > 0) || Double.isNaN(lifetime)) return 0;
        if (freeCount == 0) { rejected++; return 0; }
        int index = free[--freeCount];
        // The generation is masked to 47 bits and shifted above the 16-bit slot. For example,
        // generation 5 in slot 3 gives (5 << 16) | 3 = 327683.
        long id = ((generation++ & 0x0000_7fff_ffff_ffffL) << 16) | index;
        // Only generation 0 in slot 0 produces 0, the failure sentinel, so one more increment is
        // enough.
        if (id == 0) id = ((generation++ & 0x0000_7fff_ffff_ffffL) << 16) | index;
        token[index] = id;
        activePosition[index] = size;
        active[size++] = index;
        set(index, newX, newY, newZ, newRadius, newRed, newGreen, newBlue, newIntensity);
        born[index] = now;
        expires[index] = now + lifetime;
        fading[index] = shouldFade;
        // Priority is clamped to 0..16: -3 becomes 0, and 20 becomes 16.
        priority[index] = Math.max(0, Math.min(16, newPriority));
        return id;
    }
    public boolean update(long id, double newX, double newY, double newZ, float newRadius,
                          float newRed, float newGreen, float newBlue, float newIntensity) {
        int index = slot(id);
        if (index < 0 || !valid(newX, newY, newZ, newRadius, newRed, newGreen, newBlue, newIntensity)) return false;
        set(index, newX, newY, newZ, newRadius, newRed, newGreen, newBlue, newIntensity);
        return true;
    }
    public boolean remove(long id) { int index = slot(id); if (index < 0) return false; removeSlot(index); return true; }
    public boolean contains(long id) { return slot(id) >= 0; }
    public int size() { return size; }
    public long rejected() { return rejected; }
    public long culled() { return culled; }

    /**
     * Camera-relative xyz+radius+rgb+pad. Intensity and fade are already packed into rgb.
     * If more than {@code Math.min(max, buffer capacity)} influence its sphere,
     * a deterministic bounded heap retains the highest contribution by
     * (1 + 4 * priority) * radius^2 * intensity * rgb luminance / (1 + distance^2).
     * Expired sources are removed; results are returned in descending score order.
     */
    public int collect(double now, double cameraX, double cameraY, double cameraZ,
                       double maxDistance, float[] output, int max) {
        return collectExcluding(now, cameraX, cameraY, cameraZ, maxDistance, output, max, 0);
    }
    public int collectExcluding(double now, double cameraX, double cameraY, double cameraZ,
                                double maxDistance, float[] output, int max, long excludedId) {
        if (!Double.isFinite(now) || !Double.isFinite(cameraX) || !Double.isFinite(cameraY) ||
                !Double.isFinite(cameraZ) || !Double.isFinite(maxDistance) || maxDistance <= 0) return 0;
        int limit = Math.min(Math.min(max, output.length / 8), capacity);
        if (limit <= 0) return 0;
        int count = 0;
        // removeSlot moves the last active slot into the current position. The index is therefore
        // advanced only when nothing was removed, so the moved-in slot is still examined.
        for (int activeIndex = 0; activeIndex < size;) {
            int index = active[activeIndex];
            if (now >= expires[index]) { removeSlot(index); continue; }
            activeIndex++;
            // The excluded source is skipped for output, but it is still expired above.
            if (excludedId != 0 && token[index] == excludedId) continue;
            double dx = x[index] - cameraX, dy = y[index] - cameraY, dz = z[index] - cameraZ;
            double score = dx * dx + dy * dy + dz * dz;
            double scopeRadius = maxDistance + radius[index];
            // Culls by squared distance against (maxDistance + radius)². With maxDistance 10 and
            // radius 2, a source 11 away is kept but one 13 away is culled.
            if (score > scopeRadius * scopeRadius) { culled++; continue; }
            float envelope = envelope(index, now);
            if (envelope <= 1e-4f || intensity[index] <= 0) continue;
            // Example: priority 2, radius 4, intensity 1, envelope 1 and white color (luminance 1)
            // at distance 3 give 9 * 16 / 10 = 14.4.
            score = (1.0 + priority[index] * 4.0) * radius[index] * radius[index] * intensity[index] * envelope *
                    (red[index] * .2126 + green[index] * .7152 + blue[index] * .0722) / (1 + score);
            // Builds a min-heap on scores, so the weakest kept source sits at index 0. Until the
            // heap is full, each candidate is sifted up from the end.
            if (count < limit) {
                int heap = count++;
                while (heap > 0) {
                    int parent = (heap - 1) >>> 1;
                    if (scores[parent] <= score) break;
                    selected[heap] = selected[parent]; scores[heap] = scores[parent]; heap = parent;
                }
                selected[heap] = index; scores[heap] = score;
            } else if (score > scores[0]) {
                int heap = 0;
                while (true) {
                    int child = heap * 2 + 1;
                    if (child >= count) break;
                    if (child + 1 < count && scores[child + 1] < scores[child]) child++;
                    if (scores[child] >= score) break;
                    selected[heap] = selected[child]; scores[heap] = scores[child]; heap = child;
                }
                selected[heap] = index; scores[heap] = score;
            }
        }
        // Deterministic in-place heap sort: evicting the minimum to the array end
        // leaves the buffer in descending score order.
        for (int end = count - 1; end > 0; end--) {
            int topIndex = selected[end]; double topScore = scores[end];
            selected[end] = selected[0]; scores[end] = scores[0];
            int heap = 0;
            while (true) {
                int child = heap * 2 + 1;
                if (child >= end) break;
                if (child + 1 < end && scores[child + 1] < scores[child]) child++;
                if (scores[child] >= topScore) break;
                selected[heap] = selected[child]; scores[heap] = scores[child]; heap = child;
            }
            selected[heap] = topIndex; scores[heap] = topScore;
        }
        for (int outputIndex = 0; outputIndex < count; outputIndex++) {
            int index = selected[outputIndex];
            int destination = outputIndex * 8;
            // The envelope is evaluated again here, and brightness scales the color so the output
            // needs no separate intensity.
            float brightness = intensity[index] * envelope(index, now);
            output[destination] = (float)(x[index] - cameraX);
            output[destination + 1] = (float)(y[index] - cameraY);
            output[destination + 2] = (float)(z[index] - cameraZ);
            output[destination + 3] = radius[index];
            output[destination + 4] = red[index] * brightness;
            output[destination + 5] = green[index] * brightness;
            output[destination + 6] = blue[index] * brightness;
            output[destination + 7] = 0;
        }
        return count;
    }

    /**
     * Removing from the end keeps each removeSlot call from moving any other entry.
     */
    public void clear() { while (size > 0) removeSlot(active[size - 1]); }

    private float envelope(int index, double now) {
        // Non-fading sources and sources with infinite expiry stay at full strength.
        if (!fading[index] || !Double.isFinite(expires[index])) return 1;
        double progress = Math.max(0, Math.min(1, (now - born[index]) / (expires[index] - born[index])));
        // Eases from 1 to 0 over the lifetime as (1 - p)²(1 + 2p). At half life, p = 0.5 gives
        // 0.25 * 2 = 0.5.
        return (float)((progress - 1) * (progress - 1) * (1 + 2 * progress));
    }

    private int slot(long id) {
        int index = (int)(id & 0xffff);
        // Resolves only when the low 16 bits name a slot whose stored handle equals id exactly. A
        // removed or reused slot therefore rejects older handles.
        return id != 0 && index < capacity && token[index] == id ? index : -1;
    }

    private void removeSlot(int index) {
        int position = activePosition[index];
        int lastIndex = active[--size];
        active[position] = lastIndex;
        activePosition[lastIndex] = position;
        // Zeroing the token is what makes the freed handle fail slot(). When index is itself the
        // last active entry, the swap above writes it onto itself.
        token[index] = 0;
        free[freeCount++] = index;
    }

    private void set(int index, double newX, double newY, double newZ, float newRadius,
                     float newRed, float newGreen, float newBlue, float newIntensity) {
        x[index] = newX; y[index] = newY; z[index] = newZ;
        // Only upper limits are applied here; valid() has already ensured finite, non-negative
        // values and a positive radius.
        radius[index] = Math.min(64, newRadius);
        red[index] = Math.min(16, newRed);
        green[index] = Math.min(16, newGreen);
        blue[index] = Math.min(16, newBlue);
        intensity[index] = Math.min(64, newIntensity);
    }

    private static boolean valid(double x, double y, double z, float radius,
                                 float red, float green, float blue, float intensity) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Float.isFinite(radius) && radius > 0 &&
                Float.isFinite(red) && red >= 0 && Float.isFinite(green) && green >= 0 &&
                Float.isFinite(blue) && blue >= 0 && Float.isFinite(intensity) && intensity >= 0;
    }
}
