/*
 * Receives progress callbacks from the speedtest library, which can arrive on the library's own
 * threads. It turns each callback into a task queued through the handler's postOnMainThread. Every
 * task carries the generation fixed when the adapter was built, which lets the tasks drop events
 * once a newer measurement has begun.
 */
package app.channel;

import speedtest.FullMeasureCallback;
import speedtest.MeasureCallback;

public final class MeasureCallbackAdapter implements MeasureCallback, FullMeasureCallback {
    public final SpeedTestChannelHandler owner;
    public final int generation;

    public MeasureCallbackAdapter(final SpeedTestChannelHandler handler,
                                  final int generation) { // 保存 handler 与 generation，回调里跨线程发送事件。
        this.owner = handler;
        this.generation = generation;
    }

    @Override
    public void onProgress(long index, long delay, String ip, String country, String countryCode, String city, long completed, long total) {
        // The detailed overload, with IP and location, becomes an onFullProgress event through
        // FullProgressTask.
        owner.postOnMainThread(new FullProgressTask(owner, generation, index, delay, ip, country, countryCode, city, completed, total));
    }

    @Override
    public void onProgress(long index, long delay, long completed, long total) {
        // The short overload becomes a plain onProgress event with only the index, delay and
        // counts.
        owner.postOnMainThread(new ProgressTask(owner, generation, index, delay, completed, total));
    }
}
