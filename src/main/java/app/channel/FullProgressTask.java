package app.channel;

import app.callbacks.Supplier;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class FullProgressTask implements Supplier {
    public final SpeedTestChannelHandler owner;
    public final int id;
    public final long index;
    public final long delay;
    public final String ip;
    public final String country;
    public final String city;
    public final String countryCode;
    public final long completed;
    public final long total;

    /**
     * The parameter named region is stored as country.
     */
    public FullProgressTask(final SpeedTestChannelHandler handler,
                            final int kf,
                            final long value,
                            final long module,
                            final String ipv4,
                            final String region,
                            final String countryCode,
                            final String city,
                            final long count,
                            final long totalCount) { // 缓存全量进度所需字段。
        this.owner = handler;
        this.id = kf;
        this.index = value;
        this.delay = module;
        this.ip = ipv4;
        this.country = region;
        this.city = city;
        this.countryCode = countryCode;
        this.completed = count;
        this.total = totalCount;
    }

    @Override
    public Object get() {
        final SpeedTestChannelHandler handler = owner;
        final int generation = id;
        final long index1 = index;
        final long delay1 = delay;
        final String ip1 = ip;
        final String country1 = country;
        final String countryCode1 = countryCode;
        final String city1 = city;
        final long completed1 = completed;
        final long total1 = total;
        // Progress from an older generation is dropped.
        if (generation == handler.measureGeneration) {
            // Null strings are sent as "", so the map never carries null values. Index, completed
            // and total are narrowed to int the same way as in ProgressTask.
            handler.channel.invokeMethod(
                    "onFullProgress",
                    MapsKt.mapOf(new Pair[] {new Pair("index", (int) index1),
                            new Pair("delay", delay1),
                            new Pair("ip", ip1 != null ? ip1 : ""),
                            new Pair("country", country1 != null ? country1 : ""),
                            new Pair("countryCode", countryCode1 != null ? countryCode1 : ""),
                            new Pair("city", city1 != null ? city1 : ""),
                            new Pair("completed", (int) completed1),
                            new Pair("total", (int) total1)}),
                    null);
        }
        return Unit.INSTANCE;
    }
}
