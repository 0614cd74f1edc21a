package app.channel;

import collections.MapOps;
import core.KeyValue;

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
			owner.channel.invoke("onDownloadProgress", MapOps.mapOf(new KeyValue[]{new KeyValue("run_id", this.runId), new KeyValue("bytes", this.bytes), new KeyValue("elapsed_ms", this.elapsedMs), new KeyValue("mbps", this.mbps)}), null);
		}
	}
}
