/*
 * Lets the Flutter side pick one document through the system document picker and reads a
 * document's bytes under a size limit. onMethodCall checks the arguments, stores the caller's
 * Result in pendingResult, then launches an ACTION_OPEN_DOCUMENT intent tagged with REQUEST_CODE.
 * While pendingResult is set, further pick requests are refused. readUriBytes returns a one-entry
 * map holding either "bytes" or an "error" code.
 */
package app.channel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.wellelor.lang.xqc.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class FilePickerChannelHandler implements MethodChannel.MethodCallHandler {
	public static final int REQUEST_CODE = 24191;
	/**
	 * Sent as EXTRA_MIME_TYPES, so with the intent's type left open the picker offers only these
	 * kinds.
	 */
	public static final String[] MIME_TYPES = {
			"text/*", "application/json", "application/yaml", "application/x-yaml", "application/octet-stream"};
	public final MethodChannel channel;
	public final Handler mainHandler;
	public final ExecutorService executor;
	public final Activity activity;
	public MethodChannel.Result pendingResult;
	public long maxBytes;

	public FilePickerChannelHandler(final BinaryMessenger messenger, final MainActivity activity) {
		this.activity = activity;
		this.channel = new MethodChannel(messenger, "com.wellelor.lang.xqc/text_file_picker");
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.executor = Executors.newSingleThreadExecutor();
		this.channel.setMethodCallHandler(this);
	}

	@Override
	public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
		if (Intrinsics.areEqual(call.method, "pickTextFile")) {
			// One picker at a time: a second request gets an error while the first caller's Result
			// stays pending.
			if (this.pendingResult != null) {
				result.error("ALREADY_ACTIVE", "A file picker is already open", null);
				return;
			}
			final Number maxBytesValue = call.argument("maxBytes");
			// A missing argument counts as 0, so absent and non-positive limits both land here;
			// Number accepts whichever integer type the channel delivers.
			if ((maxBytesValue != null ? maxBytesValue.longValue() : 0L) <= 0L) {
				result.error("BAD_ARGS", "maxBytes must be positive", null);
				return;
			}
			maxBytes = maxBytesValue.longValue();
			final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, MIME_TYPES);
			// Set before launching to mark the picker busy; each catch clears it so a failed
			// launch does not block later requests.
			this.pendingResult = result;
			try {
				this.activity.startActivityForResult(intent, FilePickerChannelHandler.REQUEST_CODE);
			} catch (final ActivityNotFoundException exception) {
				this.pendingResult = null;
				result.error("NO_PICKER", "No document picker is available", null);
			} catch (final Exception exception) {
				this.pendingResult = null;
				result.error("PICKER_FAILED", exception.getClass().getSimpleName(), null);
			}
		} else {
			result.notImplemented();
		}
	}

	public Map readUriBytes(final Uri uri, final long maxBytes)
			throws IOException {
		final ContentResolver resolver = activity.getApplicationContext().getContentResolver();
		Long size = null;
		// A null cursor, no row, no SIZE column or a null value leave size null, and the early
		// check below is skipped.
		final Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					final int column = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (column >= 0 && !cursor.isNull(column)) {
						size = cursor.getLong(column);
					}
				}
			} catch (final Throwable throwable) {
				CloseableKt.closeFinally(cursor, throwable);
				throw throwable;
			}
			cursor.close();
		}
		// Rejects on the reported size without reading; the running count below still enforces the
		// limit when no size was reported.
		if (size != null && size > maxBytes) {
			return Collections.singletonMap("error", "too_large");
		}
		final InputStream input = resolver.openInputStream(uri);
		if (input == null) {
			return Collections.singletonMap("error", "read_failed");
		}
		Map result;
		try {
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			final byte[] buffer = new byte[16_384];
			long total = 0L;
			while (true) {
				final int read = input.read(buffer);
				if (read < 0) {
					result = Collections.singletonMap("bytes", output.toByteArray());
					break;
				}
				// Counted before writing, so the chunk that crosses the limit is never buffered:
				// with maxBytes 20000, a first read of 16384 is kept, and a second read of 8000
				// gives 24384 and returns too_large.
				total += read;
				if (total > maxBytes) {
					result = Collections.singletonMap("error", "too_large");
					break;
				}
				output.write(buffer, 0, read);
			}
		} catch (final Throwable throwable) {
			CloseableKt.closeFinally(input, throwable);
			throw throwable;
		}
		input.close();
		return result;
	}
}
