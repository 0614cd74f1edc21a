/*
 * Defers one action as a Runnable: the constructor stores an opcode, a target and an argument, and
 * run() switches on the opcode, casts target and argument to the types that branch needs, and
 * calls into them. Several branches forward directly to callbacks or library methods. One branch
 * downloads and verifies an update package, and another prepares an IP lookup database. Any opcode
 * not listed posts a message over a webview JavaScript channel. A wrong pairing of opcode and
 * argument types is not caught at construction; it fails with ClassCastException only when run()
 * executes.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.provider.FontsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ads.updates.AppUpdateInstallerActivity;
import com.beizi.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.render.ScopeTextView;
import com.beizi.fusion.re;
import com.sigmob.sdk.base.p_2;
import com.sigmob.sdk.base.utils.x_2;

import app.update.DownloadResultRunnable;
import app.update.DownloadRunnable;
import app.update.UpdateActionListener;
import app.update.UpdateConfig;
import app.update.UpdateInfo;
import app.update.UpdateManager;

import verification.ApkVerifier;

import app.channel.SpeedTestChannelHandler;
import app.channel.EmptyResultTask;
import app.channel.ErrorResultTask;

import app.callbacks.Supplier;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

import functions.ReplyHandler;

import webview.ChannelError;
import webview.JsChannelApi;
import webview.JsMessageChannel;
import webview.ProxyRegistrar;
import webview.ReplyCallback;

import java.io.File;
import java.io.IOException;

import speedtest.Speedtest;

/**
 * Runs one of several deferred actions, chosen by opcode, on a target with an argument.
 */
public final class RunnableDispatch implements Runnable
{
	/**
	 * Selects the branch in run(); any value outside 0 to 14 falls to the default branch.
	 */
	public final int opcode;
	public final Object target;
	public final Object argument;

	/**
	 * Arguments come in the order target, opcode, argument, and none of them is checked here.
	 */
	public RunnableDispatch(final Object target, int opcode, final Object argument)
	{
		this.opcode = opcode;
		this.target = target;
		this.argument = argument;
	}
	
	@Override
	public final void run()
	{
		switch (opcode) {
		case 0:
			((FontsContract.FontRequestCallback)target).onTypefaceRetrieved((Typeface)argument);
			break;
		case 1:
			ScopeTextView.b((ScopeTextView)target, (re.a_2)argument);
			break;
		case 2:
			com.sigmob.sdk.base.services.a_2.b((p_2)target, (Context)argument);
			break;
		case 3:
			x_2.b((ViewGroup)target, (View)argument);
			break;
		case 4:
		    com.sigmob.sdk.base.views.b_2.a((com.sigmob.sdk.base.views.b_2)target, (String)argument);
			break;
		case 5:
		    com.sigmob.sdk.mraid.h_2.j((com.sigmob.sdk.mraid.h_2)target, (Context)argument);
			break;
		case 6:
		    com.sigmob.sdk.videoAd.j_2.b0((com.sigmob.sdk.videoAd.j_2)target, (Bitmap)argument);
			break;
		case 7:
			com.sigmob.sdk.videoplayer.j_2.t((com.sigmob.sdk.videoplayer.j_2)target, (MediaPlayer)argument);
			break;
		case 8: {
			final AppUpdateInstallerActivity installer = (AppUpdateInstallerActivity) target;
			final Exception error = (Exception) argument;
			// Switches the installer screen to a failure state: a SecurityException shows its own
			// message, any other exception shows fixed text, the back button is hidden and the
			// action button is re-enabled with listener 0.
			installer.titleText.setText("无法安装更新");
			installer.backButton.setVisibility(View.GONE);
			installer.statusText.setText("无法安装此更新：" + (error instanceof SecurityException ?
					error.getMessage() : "安装包不可用，请返回应用重新检查更新。"));
			installer.actionButton.setText("返回应用");
			installer.actionButton.setEnabled(true);
			installer.actionButton.setOnClickListener(new UpdateActionListener(installer, 0));
			break;
		}
		case 9: {
			final UpdateManager manager = (UpdateManager) target;
			final UpdateInfo info = (UpdateInfo) argument;
			// Files are named by the expected SHA-256, so for hash H the finished package is
			// app_updates/H.apk and the download in progress is app_updates/H.part.
			File updateDir = new File(manager.appContext.getCacheDir(), "app_updates");
			File cached = new File(updateDir, info.sha256 + ".apk");
			File partial = new File(updateDir, info.sha256 + ".part");
			try {
				if (!updateDir.isDirectory() && !updateDir.mkdirs()) throw new IOException();
				// A cached package is reused only if its recomputed hash still matches; otherwise
				// the package is downloaded again into the partial file.
				if (cached.isFile() && UpdateConfig.sha256Of(cached).equals(info.sha256)) {
					ApkVerifier.verify(manager.appContext, cached, info.versionCode, info.sha256, info.fileSize);
				} else {
					manager.downloadPackage(info, partial);
					// The partial file is renamed to the cached name only after it passes both the
					// hash comparison and APK verification.
					if (!UpdateConfig.sha256Of(partial).equals(info.sha256)) throw new SecurityException("安装包校验失败，请重新下载");
					ApkVerifier.verify(manager.appContext, partial, info.versionCode, info.sha256, info.fileSize);
					if (!partial.renameTo(cached)) throw new IOException();
				}
				// If the download was cancelled meanwhile, no pending release is stored and no
				// result 11 is posted; the finally block posts the cancellation runnable instead.
				if (!manager.cancelled) {
					manager.prefs.edit().putString("pending_release", info.json.toString())
							.putBoolean("pending_handoff", true).apply();
					UpdateConfig.handler.post(new DownloadResultRunnable(manager, cached, info, 11));
				}
			} catch (Exception e) {
				// Only a SecurityException deletes the partial file and keeps its own message; any
				// other failure keeps the file and reports a generic network text, posted as
				// result 12.
				if (e instanceof SecurityException) partial.delete();
				String message = e instanceof SecurityException ? e.getMessage() :
						"下载更新失败，请检查网络后重试";
				UpdateConfig.handler.post(new DownloadResultRunnable(manager, message, info, 12));
			} finally {
				// This runs on success, failure and cancellation alike, so any open connection is
				// closed and the field is cleared on every exit path.
				if (manager.activeConnection != null) manager.activeConnection.disconnect();
				manager.activeConnection = null;
				if (manager.cancelled) UpdateConfig.handler.post(new DownloadRunnable(manager, 0));
			}
			break;
		}
		case 10:
		    ((MethodChannel.Result)target).success(argument);
			break;
		case 11: {
			final SpeedTestChannelHandler handler = (SpeedTestChannelHandler) target;
			final Supplier pending = (Supplier) argument;
			// The supplier runs only while the handler is not closed, and its return value is
			// discarded.
			if (!handler.closed) {
				pending.get();
			}
			break;
		}
		case 12: {
			final SpeedTestChannelHandler handler = (SpeedTestChannelHandler) target;
			final MethodChannel.Result result = (MethodChannel.Result) argument;
			try {
				File dbFile = new File(handler.context.getFilesDir(), "ip2region.xdb");
				// The bundled database is copied when the file is missing or has length zero.
				if (!dbFile.isFile() || dbFile.length() == 0L) {
					handler.copyIp2RegionDb(dbFile);
				}
				// If the existing file fails to load, it is copied again and loading is retried
				// once; a second failure falls through to the outer catch.
				try {
					Speedtest.initIP2Region(dbFile.getAbsolutePath());
				} catch (Exception cacheError) {
					Log.w("SampleAppSpeedTest", "Cached IP2Region database is invalid; restoring bundled copy", cacheError);
					handler.copyIp2RegionDb(dbFile);
					Speedtest.initIP2Region(dbFile.getAbsolutePath());
				}
				// Both success and failure are reported through postOnMainThread rather than
				// directly on this thread.
				handler.postOnMainThread(new EmptyResultTask(0, result));
			} catch (Exception e) {
				Log.e("SampleAppSpeedTest", "Failed to initialize IP2Region", e);
				handler.postOnMainThread(new ErrorResultTask(result, e, 1));
			}
			break;
		}
		case 13:
			((MethodChannel.Result)target).success(argument);
			break;
		case 14: {
			((MethodChannel.Result)target).success(argument);
			break;
		}
		default: {
			// The message is sent only while the channel is still held by the instance manager;
			// the channel and the message are then sent as a two-element list on the postMessage
			// channel, and ReplyHandler 27 wraps a new ReplyCallback for the reply.
			final JsMessageChannel channel = (JsMessageChannel) target;
			final String message = (String) argument;
			JsChannelApi api = channel.api;
			ReplyCallback reply = new ReplyCallback(0);
			ProxyRegistrar registrar = api.registrar;
			if (!registrar.instanceManager.containsInstance(channel)) {
				// the channel is no longer registered, so nothing is sent
				new ChannelError("missing-instance-error",
						"Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
						"");
			} else {
				BinaryMessenger messenger = registrar.messenger;
				MessageCodec codec = registrar.codec();
				new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
						codec, null).send(CollectionsKt.listOf(channel, message), new ReplyHandler(27, reply));
			}
			break;
		}
		}
	}
}
