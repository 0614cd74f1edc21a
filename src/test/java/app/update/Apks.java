package app.update;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/** Builds real test APKs with Debian's aapt and writes the update server's sidecar beside them. */
final class Apks {
    static final String PKG = "com.wellelor.lang.xqc";

    /** A release NAME.apk of the app's package in dir, padded with an incompressible asset, and its sidecar. */
    static File release(File dir, String name, long versionCode, int padding, String... sidecar) throws Exception {
        File apk = build(new File(dir, name + ".apk"), PKG, versionCode, padding);
        StringBuilder p = new StringBuilder("version_code=" + versionCode + "\nversion_name=1." + versionCode + "\n");
        for (String line : sidecar) p.append(line).append('\n');
        Files.write(new File(dir, name + ".apk.properties").toPath(), p.toString().getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    static File build(File out, String pkg, long versionCode, int padding) throws Exception {
        File work = Files.createTempDirectory("apk").toFile(), assets = new File(work, "assets");
        assets.mkdir();
        Files.write(new File(work, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1." + versionCode + "\"/>").getBytes(StandardCharsets.UTF_8));
        byte[] pad = new byte[padding];
        new Random(versionCode).nextBytes(pad);
        Files.write(new File(assets, "pad.bin").toPath(), pad);
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", "assets", "-0", "bin", "-F", out.getAbsolutePath()).directory(work).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("aapt: " + log);
        return out;
    }
}
