/*
 * Gets Android library archives ready for a Maven build and for Robolectric tests. main walks
 * target/aar/main and then target/aar/test, jetifies any archive whose classes still use
 * support-library types, unpacks it, and copies its jars' classes into that scope's class
 * directory. Only main-scope archives add resource directories, assets and package names. With
 * those, main runs aapt once and then writes the Robolectric config that points at the manifest
 * and the new apk. The static helpers keep no state of their own, and main passes paths from one
 * to the next.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build glue for an Android app built by Maven without Gradle or the Android SDK.
 *
 * Usage (run by maven-antrun-plugin, Java 11+ single-file launch, jetifier-processor on the class path):
 *   java -cp JETIFIER_CP tools/AarPrep.java BASEDIR FRAMEWORK_RES_APK APP_PACKAGE [AAPT [TARGET_DIR]]
 *
 * Input: the AARs that maven-dependency-plugin copied to target/aar/main (compile/runtime scope)
 * and target/aar/test (test scope). Steps:
 *  1. an AAR whose classes still reference android.support.* is jetified (rewritten to androidx.*);
 *  2. each AAR is unpacked to target/aar-unpacked/NAME; its classes.jar and libs/*.jar are
 *     extracted into target/classes (main) or target/test-classes (test);
 *  3. library values XML: {@code <id name="x"/>} becomes {@code <item type="id" name="x"/>} (aapt 1);
 *  4. aapt 1 links app + library resources once: target/resources.apk and, in
 *     target/generated-sources/r, R.java for the app package and for every library package;
 *  5. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
 *     manifest and the resources apk are.
 */
public class AarPrep {
  /**
   * Captures the value of the manifest's package attribute. manifestPackage uses only the first
   * match in the file.
   */
  private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
  /**
   * Matches the self-closing form, e.g. <id name="tag"/>. The next pattern matches the empty
   * open-and-close form; fixValuesForAapt1 rewrites both to the same item tag.
   */
  private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  private static final Pattern ID_TAG_OPEN_CLOSE = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>");

  /**
   * The first three arguments are required, and a missing one throws
   * ArrayIndexOutOfBoundsException. The aapt executable defaults to "aapt" found on the PATH.
   */
  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]).toAbsolutePath();
    Path frameworkRes = Paths.get(args[1]);
    String appPackage = args[2];
    String aapt = args.length > 3 ? args[3] : "aapt";

    Path target = args.length > 4 ? Paths.get(args[4]).toAbsolutePath() : base.resolve("target");
    Path unpackedRoot = target.resolve("aar-unpacked");
    Path gen = target.resolve("generated-sources/r");
    Path apk = target.resolve("resources.apk");
    Path mergedAssets = target.resolve("merged-assets");
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path appAssets = base.resolve("src/main/assets");
    // Output directories are wiped on every run, so nothing from an earlier dependency set stays
    // behind. App assets are copied first, so a library asset at the same relative path replaces
    // the app's asset.
    for (Path p : List.of(unpackedRoot, gen, mergedAssets)) deleteTree(p);
    Files.createDirectories(gen);
    Files.createDirectories(mergedAssets);
    if (Files.isDirectory(appAssets)) copyTree(appAssets, mergedAssets);

    List<Path> libResDirs = new ArrayList<>();
    // A TreeSet keeps the names sorted and without duplicates, so --extra-packages lists each
    // package once and in a fixed order.
    Set<String> libPackages = new TreeSet<>();
    for (String scope : List.of("main", "test")) {
      Path aarDir = target.resolve("aar").resolve(scope);
      if (!Files.isDirectory(aarDir)) continue;
      Path classesOut = target.resolve(scope.equals("main") ? "classes" : "test-classes");
      Files.createDirectories(classesOut);
      List<Path> aars;
      try (Stream<Path> s = Files.list(aarDir)) {
        // Sorting fixes the order of processing, so when two archives hold the same class path,
        // the later name always wins in classesOut.
        aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
      }
      for (Path aar : aars) {
        // For example, core-1.2.0.aar gives core-1.2.0, which is unpacked to
        // aar-unpacked/main/core-1.2.0.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path out = unpackedRoot.resolve(scope).resolve(name);
        if (referencesSupportLibrary(aar)) {
          // The jetified copy lives under unpackedRoot, so the next run deletes it along with the
          // unpacked trees.
          Path jetified = unpackedRoot.resolve(scope).resolve(name + "-jetified.aar");
          jetify(aar, jetified);
          System.out.println("[aar-prep] jetified " + aar.getFileName());
          aar = jetified;
        }
        unzip(aar, out);
        unzipClasses(out.resolve("classes.jar"), classesOut);
        Path libs = out.resolve("libs");
        if (Files.isDirectory(libs)) {
          try (Stream<Path> s = Files.list(libs)) {
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).toList()) unzipClasses(jar, classesOut);
          }
        }
        // Test-scope archives add only classes. Their resources, assets and packages are never
        // linked.
        if (!scope.equals("main")) continue;
        String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
        // The app package is left out because aapt already writes its R from the manifest. pkg is
        // null when the manifest is missing or has no package attribute.
        if (pkg != null && !pkg.equals(appPackage)) libPackages.add(pkg);
        Path res = out.resolve("res");
        // A res tree with no regular files at any depth is not passed to aapt.
        if (Files.isDirectory(res) && hasFiles(res)) {
          fixValuesForAapt1(res);
          libResDirs.add(res);
        }
        Path assets = out.resolve("assets");
        if (Files.isDirectory(assets)) copyTree(assets, mergedAssets);
      }
    }

    // -m writes R.java into package directories under -J. --auto-add-overlay lets later -S
    // directories add resources that earlier ones lack.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", frameworkRes.toString(),
        "-J", gen.toString(), "-F", apk.toString(), "-A", mergedAssets.toString()));
    // the first -S wins on conflicts: app resources first
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Path r : libResDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    // Colon-separated, e.g. a:b, so aapt writes one more R.java for each library package.
    if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
    // aapt's output shows in the build log. Any nonzero exit stops the build and reports the full
    // command line.
    Process proc = new ProcessBuilder(cmd).inheritIO().start();
    int rc = proc.waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
    // The +1 counts the app package, which libPackages never contains.
    System.out.println("[aar-prep] " + libResDirs.size() + " library res dirs, R for " + (libPackages.size() + 1)
        + " packages, " + apk);

    // Robolectric reads this file from the test class path.
    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "android_merged_manifest=" + manifest + "\n"
            + "android_resource_apk=" + apk + "\n"
            + "android_custom_package=" + appPackage + "\n");
  }

  /**
   * True if the AAR's classes name android/support/ types and no androidx/ type: a library built
   * against the old support library. (androidx.core itself keeps a few android.support.* AIDL
   * classes, hence the androidx/ test.)
   */
  static boolean referencesSupportLibrary(Path aar) throws IOException {
    // ISO-8859-1 turns each character of these ASCII names into one byte, so a plain byte search
    // finds them inside class files.
    byte[] support = "android/support/".getBytes(StandardCharsets.ISO_8859_1);
    byte[] androidx = "androidx/".getBytes(StandardCharsets.ISO_8859_1);
    boolean supportSeen = false;
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
      // Only the classes.jar entry is read. The inner stream reads that entry through zin and is
      // left unclosed, because closing it would also close zin.
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (!e.getName().equals("classes.jar")) continue;
        ZipInputStream jar = new ZipInputStream(zin);
        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
          if (!c.getName().endsWith(".class")) continue;
          byte[] bytes = jar.readAllBytes();
          // The first class that mentions androidx/ ends the scan with false, even if earlier
          // classes named support types.
          if (indexOf(bytes, androidx) >= 0) return false;
          supportSeen |= indexOf(bytes, support) >= 0;
        }
      }
    }
    // Also false for an archive with no classes.jar or no support references.
    return supportSeen;
  }

  static void jetify(Path in, Path out) {
    // The processor is built from jetifier's bundled default mapping config.
    Processor p = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
        /*reversedMode*/ false, /*rewritingSupportLib*/ false, /*useFallbackIfTypeIsMissing*/ true,
        /*allowAmbiguousPackages*/ false, /*stripSignatures*/ true, /*dataBindingVersion*/ null,
        TimestampsPolicy.Companion.getKEEP_PREVIOUS());
    p.transform2(Set.of(new FileMapping(in.toFile(), out.toFile())), /*copyUnmodifiedLibsAlso*/ true,
        /*skipLibsWithAndroidXReferences*/ false);
  }

  /**
   * Returns null when the manifest is absent or its text has no package attribute.
   */
  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = PACKAGE.matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  /**
   * Only XML files whose parent directory starts with values (values, values-v21, …) are checked.
   * A file is rewritten only if a replacement changed it.
   */
  static void fixValuesForAapt1(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).toList()) {
        String xml = Files.readString(f);
        String fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
        fixed = ID_TAG_OPEN_CLOSE.matcher(fixed).replaceAll("<item type=\"id\" name=\"$1\"/>");
        if (!fixed.equals(xml)) Files.writeString(f, fixed);
      }
    }
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        // normalize plus startsWith skip any entry whose name leads outside dest, e.g. ../x.
        Path to = dest.resolve(e.getName()).normalize();
        if (!to.startsWith(dest)) continue;
        if (e.isDirectory()) { Files.createDirectories(to); continue; }
        Files.createDirectories(to.getParent());
        // Copies only the current entry's bytes, then the loop moves on to the next entry.
        Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Extracts a jar's classes and resources (not its manifest or signature) into a class directory. */
  static void unzipClasses(Path jar, Path dest) throws IOException {
    // A missing jar is not an error: nothing is copied.
    if (!Files.exists(jar)) return;
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        // Every jar has its own manifest, signature files and module-info, and all of them would
        // land on the same paths in one class directory, so they are skipped.
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")
            || n.endsWith("module-info.class")) continue;
        Path to = dest.resolve(n).normalize();
        if (!to.startsWith(dest)) continue;
        Files.createDirectories(to.getParent());
        Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * True if a regular file exists at any depth.
   */
  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.toList()) {
        // Converting the relative path to a String lets it be resolved against the destination's
        // file system. walk visits a directory before its contents, so the parent always exists
        // before a file is copied.
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts each path's children before the path itself, so every directory is
      // already empty when it is deleted.
      for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
    }
  }

  /**
   * A simple scan that returns the first match index or -1. For example, hay "xandroidx/" with
   * needle "androidx/" gives 1. An empty needle gives 0.
   */
  static int indexOf(byte[] hay, byte[] needle) {
    outer:
    for (int i = 0; i + needle.length <= hay.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }
}
