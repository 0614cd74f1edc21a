/*
 * Carries one detailed progress event, with IP and location, from a measurement callback to the
 * Flutter channel as an onFullProgress call. The event is sent only if the handler's
 * measureGeneration still equals the generation captured when the event was created, so updates
 * from a cancelled or replaced run are dropped. The payload is a map with string keys, and the
 * call passes no result callback, so nothing is returned to Java.
 */
package app.channel;

import app.callbacks.Supplier;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class FullProgressTask implements Supplier {
    public final SpeedTestChannelHandler owner;
    public final int generation;
    public final long index;
    public final long delay;
    public final String ip;
    public final String country;
    public final String city;
    public final String countryCode;
    public final long completed;
    public final long total;

    public FullProgressTask(final SpeedTestChannelHandler handler,
                            final int generation,
                            final long index,
                            final long delay,
                            final String ip,
                            final String country,
                            final String countryCode,
                            final String city,
                            final long completed,
                            final long total) { // 缓存全量进度所需字段。
        this.owner = handler;
        this.generation = generation;
        this.index = index;
        this.delay = delay;
        this.ip = ip;
        this.country = country;
        this.city = city;
        this.countryCode = countryCode;
        this.completed = completed;
        this.total = total;
    }

    @Override
    public Object get() {
        // A stale generation means a newer measurement has started; forwarding this event would
        // mix two runs' progress on the Flutter side.
        if (generation == owner.measureGeneration) {
            // index, completed and total are narrowed to int, while delay stays a long. For
            // example, completed 3 of total 10 arrives as 3 and 10. Values above Integer.MAX_VALUE
            // would wrap.
            owner.channel.invokeMethod(
                    "onFullProgress",
                    MapsKt.mapOf(new Pair[] {new Pair("index", (int) index),
                            new Pair("delay", delay),
                            new Pair("ip", ip != null ? ip : ""),
                            new Pair("country", country != null ? country : ""),
                            new Pair("countryCode", countryCode != null ? countryCode : ""),
                            new Pair("city", city != null ? city : ""),
                            new Pair("completed", (int) completed),
                            new Pair("total", (int) total)}),
                    null);
        }
        return Unit.INSTANCE;
    }
}
