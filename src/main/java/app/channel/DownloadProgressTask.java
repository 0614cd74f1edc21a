package app.channel;

import kotlin.collections.MapsKt;
import kotlin.Pair;

/**
 * 通过通道发送 onDownloadProgress（run_id、bytes、elapsed_ms、mbps）；只在未取消且 run id 一致时发送。
 */
public final class DownloadProgressTask implements Runnable {

	public final DownloadBridge owner;
	public final Integer runId;
	public final long bytes;
	public final long elapsedMs;
	public final double mbps;

	public DownloadProgressTask(final DownloadBridge owner, final Integer runId, final long bytes, final long elapsedMs, final double mbps) {
		super();
		this.owner = owner;
		this.runId = runId;
		this.bytes = bytes;
		this.elapsedMs = elapsedMs;
		this.mbps = mbps;
	}

	@Override
	public final void run() {
		// runId is unboxed for the comparison, so a null runId throws here. Progress from a
		// cancelled run, or from a run that is no longer the current one, is dropped.
		if (!owner.cancelled && owner.currentRunId == this.runId) {
			owner.channel.invokeMethod("onDownloadProgress", MapsKt.mapOf(new Pair[]{new Pair("run_id", this.runId), new Pair("bytes", this.bytes), new Pair("elapsed_ms", this.elapsedMs), new Pair("mbps", this.mbps)}), null);
		}
	}
}
