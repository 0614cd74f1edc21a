package app.channel;

import android.os.Handler;
import android.os.Looper;

import com.beizi.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.interaction.CaseHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import speedtest.MeasureController;

/**
 * 下载测速的方法通道宿主。
 *
 * 通道名：`com.wellelor.lang.xqc/download`
 */
public final class DownloadBridge {

	public final MethodChannel channel;
	public final Handler mainHandler;
	public MeasureController controller;
	/**
	 * Both fields are read by DownloadProgressTask before it sends.
	 */
	public boolean cancelled;
	/**
	 * The value starts at -1, so before a run id is assigned only a task carrying -1 would pass
	 * the check.
	 */
	public int currentRunId;

	public DownloadBridge(final BinaryMessenger messenger) {
		super();
		this.channel = new MethodChannel(messenger, "com.wellelor.lang.xqc/download");
		// Runnables posted to this handler run on the main thread.
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.currentRunId = -1;
		this.channel.setMethodCallHandler(new CaseHandler(8, this));
	}
}
