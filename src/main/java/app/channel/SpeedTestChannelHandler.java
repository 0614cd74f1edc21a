/*
 * Dispatches Flutter calls for proxy delay tests, URL probes and region-database setup to the
 * Speedtest library and task classes. Single and batch delay tests, probes and database setup each
 * start a fresh thread handed the call's Result; initEnv and getVersion answer on the calling
 * thread. The streaming batch runs share one MeasureController and the measureGeneration counter:
 * every accepted start or cancel cancels the stored controller and bumps the counter, and each new
 * run's adapter and wait task get the number current at its start. copyIp2RegionDb installs the
 * bundled database through a temporary file and a rename.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callbacks.Supplier;
import app.util.RunnableDispatch;

import com.wellelor.lang.xqc.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;

import speedtest.MeasureController;
import speedtest.Speedtest;

/**
 * Bridges the "com.wellelor.lang.xqc/speedtest" channel to the native Speedtest library. Measurement
 * calls run on new threads, so the calling thread only parses arguments and starts work.
 */
public final class SpeedTestChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Tried in order by copyIp2RegionDb; the first path that opens and copies wins and later paths
     * are not touched.
     */
    public static final List<String> IP_DB_ASSET_PATHS =
            CollectionsKt.listOf(new String[]{"flutter_assets/assets/data/ip2region.xdb", "ip2region.xdb"});

    public final Context context;
    public final MethodChannel channel;
    public final Handler mainHandler;
    /**
     * Controller of the latest streaming run, replaced on each successful start and set to null by
     * cancelMeasure.
     */
    public MeasureController measureController;
    /**
     * Bumped by each start and by cancel; volatile so threads reading it see the latest value.
     */
    public volatile int measureGeneration;
    public volatile boolean closed;

    public SpeedTestChannelHandler(final BinaryMessenger messenger, final MainActivity activity) {
        super();
        this.context = activity;
        this.channel = new MethodChannel(messenger, "com.wellelor.lang.xqc/speedtest");
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.channel.setMethodCallHandler(this);
    }

    public final void copyIp2RegionDb(final File target) {
        // Copy the first bundled database found into a temporary file, then move it over the target
        Exception lastException = null;
        // The copy sits beside the target under the target's name plus ".part", so installing it
        // is a rename within one directory.
        final File tmpFile = new File(target.getParentFile(), target.getName() + ".part");
        for (String assetPath : IP_DB_ASSET_PATHS) {
            try {
                // A leftover from an earlier failed attempt is removed first; if that fails, this
                // path fails and the next one is tried.
                if (tmpFile.exists() && !tmpFile.delete()) {
                    throw new IllegalStateException(
                            "Unable to remove stale IP2Region temporary file");
                }

                InputStream input = this.context.getAssets().open(assetPath);
                try {
                    FileOutputStream output = new FileOutputStream(tmpFile);
                    try {
                        ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        // Forces the copied bytes to storage before the file is renamed into
                        // place.
                        output.getFD().sync();
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(output, t);
                        throw t;
                    }
                    output.close();
                } catch (Throwable t) {
                    CloseableKt.closeFinally(input, t);
                    throw t;
                }
                input.close();

                // An asset that opens but yields zero bytes counts as a failure for this path.
                if (tmpFile.length() == 0L) {
                    throw new IllegalStateException("Bundled IP2Region database is empty");
                }

                // The old database is deleted first because File.renameTo can fail when the
                // destination exists.
                if (target.exists() && !target.delete()) {
                    throw new IllegalStateException("Unable to replace cached IP2Region database");
                }

                if (!tmpFile.renameTo(target)) {
                    throw new IllegalStateException("Unable to install cached IP2Region database");
                }
                return;
            } catch (Exception ex) {
                // Any failure, including a missing asset, is kept as the eventual cause; the
                // partial copy is deleted and the next path is tried. If the first path fails to
                // open and the second copies, the method returns normally.
                lastException = ex;
            }
            tmpFile.delete();
        }
        // Reached only when every path failed; the cause is the last path's error.
        throw new IllegalStateException("ip2region.xdb not found in bundled assets", lastException);
    }

    public final void postOnMainThread(final Supplier action) {
        // Wraps the action in a RunnableDispatch and queues it on the main looper, so it runs on
        // the main thread after the current message.
        this.mainHandler.post(new RunnableDispatch(this, 11, action));
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            // The hash narrows the name to one case and equals confirms it; a matching hash with
            // different text breaks out to notImplemented.
            switch (method.hashCode()) {
                // initEnv
                case 1948307901: {
                    if (method.equals("initEnv")) {
                        String assetPath = call.argument("assetPath");
                        // Missing arguments are passed to Speedtest.initEnv as empty strings.
                        if (assetPath == null) {
                            assetPath = "";
                        }

                        String xudpKey = call.argument("xudpKey");
                        if (xudpKey == null) {
                            xudpKey = "";
                        }

                        try {
                            // Runs on the calling thread, so the reply waits for native setup; a
                            // failure is logged and reported as INIT_ERROR with the exception's
                            // message.
                            Speedtest.initEnv(assetPath, xudpKey);
                            result.success(true);
                        } catch (Exception ex) {
                            Log.e("JiediancangSpeedTest", "Failed to initialize native speed-test environment", ex);
                            result.error("INIT_ERROR", ex.getMessage(), null);
                            return;
                        }

                        return;
                    }
                    break;
                }

                case -400109883: {
                    if (method.equals("measureDelay")) {
                        String config = call.argument("config");
                        String testUrl = call.argument("testUrl");
                        if (testUrl == null) {
                            testUrl = "";
                        }

                        // A null or empty config is rejected; otherwise the test runs on its own
                        // thread, which receives result.
                        if (config != null && config.length() != 0) {
                            (new Thread((new SingleDelayTask(0, this, result, config, testUrl)))).start();
                            return;
                        }

                        result.error("INVALID_ARGS", "config is required", null);
                        return;
                    }
                    break;
                }

                case 856142020: {
                    if (method.equals("batchMeasure")) {
                        String configsJson = call.argument("configsJson");
                        String testUrl = call.argument("testUrl");
                        if (testUrl == null) {
                            testUrl = "";
                        }

                        Integer concurrent = call.argument("concurrent");
                        // Defaults to 6 parallel tests when the caller gives no count.
                        int concurrency = concurrent != null ? concurrent : 6;
                        if (configsJson != null && configsJson.length() != 0) {
                            (new Thread((new BatchDelayTask(concurrency, this, result, configsJson, testUrl)))).start();
                            return;
                        }

                        result.error("INVALID_ARGS", "configsJson is required", null);
                        return;
                    }
                    break;
                }
                case 1388468386: {
                    if (method.equals("getVersion")) {
                        result.success(Speedtest.version());
                        return;
                    }
                    break;
                }

                case -1124283212: {
                    if (method.equals("probeUrls")) {
                        String config = call.argument("config");
                        String urlsJson = call.argument("urlsJson");
                        Integer timeoutSecondsArg = call.argument("timeoutSeconds");
                        // Defaults to a 10-second timeout and an 8192-byte body cap; config and
                        // urlsJson must both be non-empty.
                        int timeoutSeconds = timeoutSecondsArg != null ? timeoutSecondsArg : 10;
                        Integer maxBodyArg = call.argument("maxBodyBytes");
                        int maxBodyBytes = maxBodyArg != null ? maxBodyArg : 8192;
                        if (config != null && config.length() != 0 && urlsJson != null && urlsJson.length() != 0) {
                            (new Thread((new UnlockProbeTask(config, urlsJson, timeoutSeconds, maxBodyBytes, this, result)))).start();
                            return;
                        }

                        result.error("INVALID_ARGS", "config and urlsJson are required", null);
                        return;
                    }
                    break;
                }

                case 1190359954: {
                    if (method.equals("measureDelayWithIP")) {
                        String config = call.argument("config");
                        String testUrl = call.argument("testUrl");
                        if (testUrl == null) {
                            testUrl = "";
                        }

                        if (config != null && config.length() != 0) {
                            (new Thread((new SingleDelayTask(1, this, result, config, testUrl)))).start();
                            return;
                        }

                        result.error("INVALID_ARGS", "config is required", null);
                        return;
                    }
                    break;
                }

                case -1985110097: {
                    if (method.equals("initIP2Region")) {
                        (new Thread((new RunnableDispatch(this, 12, result)))).start();
                        return;
                    }
                    break;
                }

                case 1669350982: {
                    if (method.equals("startBatchMeasure")) {
                        String configsJson = call.argument("configsJson");
                        String testUrl = call.argument("testUrl");
                        if (testUrl == null) {
                            testUrl = "";
                        }

                        Integer concurrent = call.argument("concurrent");
                        int concurrency = concurrent != null ? concurrent : 6;
                        if (configsJson != null && configsJson.length() != 0) {
                            // Cancel previous measurement if any
                            MeasureController prev = this.measureController;
                            if (prev != null) {
                                prev.cancel();
                            }

                            // New generation number for this run
                            ++this.measureGeneration;
                            final int myGen = this.measureGeneration;

                            MeasureCallbackAdapter adapter = new MeasureCallbackAdapter(this, myGen);
                            MeasureController controller;
                            try {
                                // If starting throws, the previous run is already cancelled and
                                // the generation bumped, but measureController still holds the
                                // cancelled controller; the caller gets MEASURE_ERROR.
                                controller = Speedtest.startBatchMeasureJSON(configsJson, testUrl, concurrency, adapter);
                            } catch (Exception ex) {
                                Log.e("JiediancangSpeedTest", "Failed to start batch proxy delay test", ex);
                                result.error("MEASURE_ERROR", ex.getMessage(), null);
                                return;
                            }

                            this.measureController = controller;
                            // The call answers true as soon as the run starts; the run's results
                            // go through the adapter and the wait task, not through this Result.
                            result.success(true);
                            (new Thread((new WaitAndReportTask(myGen, 0, this, controller)))).start();
                            return;
                        }

                        result.error("INVALID_ARGS", "configsJson is required", null);
                        return;
                    }
                    break;
                }

                case -2033471100: {
                    if (method.equals("cancelMeasure")) {
                        // Invalidate the generation of the running measurement
                        ++this.measureGeneration;
                        MeasureController mc = this.measureController;
                        if (mc != null) {
                            mc.cancel();
                        }

                        // Cleared even when no run was active; this call answers true in every
                        // case.
                        this.measureController = null;
                        result.success(true);
                        return;
                    }
                    break;
                }

                case -2040607371: {
                    if (method.equals("startFullBatchMeasure")) {
                        String configsJson = call.argument("configsJson");
                        String testUrl = call.argument("testUrl");
                        if (testUrl == null) {
                            testUrl = "";
                        }

                        Integer concurrent = call.argument("concurrent");
                        int concurrency = concurrent != null ? concurrent : 6;
                        if (configsJson != null && configsJson.length() != 0) {
                            // Cancel previous measurement if any
                            MeasureController prev = this.measureController;
                            if (prev != null) {
                                prev.cancel();
                            }

                            // New generation number for this run
                            ++this.measureGeneration;
                            final int myGen = this.measureGeneration;

                            MeasureCallbackAdapter adapter = new MeasureCallbackAdapter(this, myGen);
                            MeasureController controller;
                            try {
                                // Same steps as startBatchMeasure, but through
                                // startFullBatchMeasureJSON, and the wait task gets 1 instead of
                                // 0.
                                controller = Speedtest.startFullBatchMeasureJSON(configsJson, testUrl, concurrency, adapter);
                            } catch (Exception ex) {
                                Log.e("JiediancangSpeedTest", "Failed to start full batch proxy delay test", ex);
                                result.error("MEASURE_ERROR", ex.getMessage(), null);
                                return;
                            }

                            this.measureController = controller;
                            result.success(true);
                            (new Thread((new WaitAndReportTask(myGen, 1, this, controller)))).start();
                            return;
                        }

                        result.error("INVALID_ARGS", "configsJson is required", null);
                        return;
                    }
                }
            }
        }

        // Reached for a null method name, an unknown name, or a hash match whose text differs.
        result.notImplemented();
    }

}
