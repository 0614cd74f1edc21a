/*
 * Runs a fixed chain of checks on a downloaded APK and throws SecurityException at the first one
 * that fails. The checks are exact size, SHA-256, package name and versionCode, then the signing
 * certificates against the installed app. Size comes first as the cheapest check, and the file is
 * hashed before the package manager parses it.
 */
package verification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import app.update.UpdateConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks a downloaded update package before it is handed to the installer. Every rejection is a
 * SecurityException whose message the user sees.
 */
public final class ApkVerifier {
    private ApkVerifier() {
    }

    public static void verify(Context context, File apk, long versionCode, String sha256, long size) throws IOException {
        // size must be positive and equal to the file length; a missing file or a directory fails
        // here.
        if (!apk.isFile() || size <= 0 || apk.length() != size) {
            throw new SecurityException("安装包大小不一致");
        }
        // Compared with equals, so the expected digest must be in exactly the form that sha256Of
        // returns.
        if (sha256 == null || !UpdateConfig.sha256Of(apk).equals(sha256)) {
            throw new SecurityException("安装包校验失败，请重新下载");
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != versionCode) {
            throw new SecurityException("安装包与当前应用不匹配");
        }
        Signature[] installed;
        try {
            SigningInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            installed = info == null ? null : info.getApkContentsSigners();
        } catch (PackageManager.NameNotFoundException e) {
            throw new SecurityException("无法读取当前应用签名");
        }
        if (installed == null || installed.length == 0) {
            return;
        }
        PackageInfo signed = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo archiveSigning = signed == null ? null : signed.signingInfo;
        if (archiveSigning == null) {
            throw new SecurityException("安装包签名无效");
        }
        // Union of the archive's current signers and its rotation history, so a package signed
        // with a newer key whose lineage includes the installed certificate still passes.
        Set<Signature> known = new HashSet<>();
        if (archiveSigning.getApkContentsSigners() != null) {
            known.addAll(Arrays.asList(archiveSigning.getApkContentsSigners()));
        }
        if (archiveSigning.getSigningCertificateHistory() != null) {
            known.addAll(Arrays.asList(archiveSigning.getSigningCertificateHistory()));
        }
        // Every installed signer must be in the set; Signature equality compares the encoded
        // certificate bytes.
        if (!known.containsAll(Arrays.asList(installed))) {
            throw new SecurityException("安装包签名与当前应用不一致");
        }
    }
}
