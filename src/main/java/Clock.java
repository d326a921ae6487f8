/**
 * A millisecond clock that can stand still. It reads the real time, or the
 * time of its parent clock when it has one; update() reads the source, tick()
 * caps what went by (a stall or a pause does not make it jump), advance() adds
 * it to the time.
 */
public final class Clock {
    public int time;
    private final Clock parent;
    private long source;
    private int step;

    public Clock(Clock parent) {
        this.parent = parent;
        source = read();
    }

    private long read() {
        return parent == null ? System.currentTimeMillis() : parent.time;
    }

    public final void update() {
        long now = read();
        step = (int) (now - source);
        source = now;
    }

    public final void tick() {
        if (step > 100) {
            step = 100;
        }
    }

    public final void advance() {
        time += step;
        step = 0;
    }

    public final void sync() {
        update();
        tick();
        advance();
    }
}
