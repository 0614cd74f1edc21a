/*
 * Builds an update record from the server JSON, reading the package fields from the latest object
 * and force from the root, then checks them against the installed version code and fixed limits
 * before the constructor returns.
 */
package app.update;

import android.os.Build;

import java.util.Locale;

import org.json.JSONObject;

import app.errors.Errors;
import lombok.SneakyThrows;

/**
 * 服务端返回的更新信息：把 latest 字段「固化为不可变字段」，并在构造期校验所有契约。
 *
 * 校验全部通过后才能构造出来，所以持有 UpdateInfo 就意味着字段都是已确认可信的。
 */
public final class UpdateInfo {

    public final JSONObject json;
    public final long versionCode;
    public final String versionName;
    public final String changelog;
    public final String sha256;
    public final String downloadUrl;
    public final long fileSize;
    public final boolean force;

    @SneakyThrows
    public UpdateInfo(JSONObject root, long currentVersionCode) {
        // 1) has_update 必须是布尔 true，而不是「能解析就过」
        if (root.get("has_update") instanceof Boolean == false || root.getBoolean("has_update") == false) {
            // Reached when has_update is false or not a Boolean; a missing has_update key already
            // throws in root.get.
            Errors.raise("更新信息无效");
            throw null;
        }
        JSONObject item = root.getJSONObject("latest");
        this.versionCode = item.getLong("version_code");
        this.fileSize = item.getLong("file_size");
        this.versionName = item.getString("version_name");
        this.changelog = item.optString("changelog", "");
        // Lowercasing with Locale.ROOT keeps hex digests comparable regardless of the device
        // locale.
        this.sha256 = item.getString("sha256").toLowerCase(Locale.ROOT);
        this.downloadUrl = item.getString("download_url");
        String abi = item.getString("abi");
        // force is required and read from the root object, not from latest.
        this.force = root.getBoolean("force");
        this.json = root;

        // 2) 字段契约校验
        if (!(versionCode > currentVersionCode && versionCode <= Integer.MAX_VALUE
                && !versionName.isEmpty() && versionName.length() <= 64
                && fileSize > 0 && fileSize <= 536870912L
                && UpdateVerifier.isTrustedUrl(downloadUrl, sha256, UpdateConfig.hosts)
                && ("universal".equals(abi) || Build.SUPPORTED_ABIS[0].equals(abi)))) {
            // Reached when the version is not newer or exceeds int range, the name is empty or
            // over 64 chars, the size is outside 1..536870912 bytes (512 MiB), the URL check
            // fails, or the abi is neither universal nor the device's primary ABI.
            Errors.raise("更新包暂不可用，请稍后重试");
            throw null;
        }
    }
}
