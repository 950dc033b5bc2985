import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin in generate-sources (java tools/AndroidPrep.java BASEDIR BUILDDIR):
 *  1. unpacks every AAR that maven-dependency-plugin copied to BUILDDIR/aar-files (main) and
 *     BUILDDIR/test-aar-files (test only) into BUILDDIR/aars/NAME (BUILDDIR/test-aars/NAME), and
 *     the classes of their classes.jar and libs/*.jar into BUILDDIR/classes, which is on kotlinc's,
 *     javac's and surefire's class paths alike (resp. BUILDDIR/test-aar-classes, which surefire
 *     adds with additionalClasspathElements);
 *  2. rewrites BUILDDIR/kae/kotlin-android-extensions.jar (built for kotlin-compiler-embeddable)
 *     to BUILDDIR/kae/kotlin-android-extensions-unshaded.jar for kotlin-compiler, which
 *     kotlin-maven-plugin 1.9.x runs, and turns the plugin's deliberate "no longer supported"
 *     compiler ERROR (added in Kotlin 1.8.0) into a WARNING;
 *  3. runs aapt: R.java for the app and for each library package into
 *     BUILDDIR/generated-sources/r, and the resources package BUILDDIR/app.ap_.
 * JDK only; needs Debian's aapt and android-framework-res.
 */
public class AndroidPrep {
  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]).toAbsolutePath(), out = Paths.get(a[1]).toAbsolutePath();
    List<Path> libs = unpackAars(out.resolve("aar-files"), out.resolve("aars"), out.resolve("classes"));
    unpackAars(out.resolve("test-aar-files"), out.resolve("test-aars"), out.resolve("test-aar-classes"));
    unshade(out.resolve("kae/kotlin-android-extensions.jar"), out.resolve("kae/kotlin-android-extensions-unshaded.jar"));
    aapt(base, out, libs);
  }

  // ---- 1. AARs ----
  static List<Path> unpackAars(Path from, Path to, Path classes) throws IOException {
    List<Path> dirs = new ArrayList<>();
    if (!Files.isDirectory(from)) return dirs;
    List<Path> aars;
    try (Stream<Path> s = Files.list(from)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = to.resolve(name);
      if (!Files.isDirectory(dir) || Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        unzip(new FileInputStream(aar.toFile()), dir, false);
        Files.setLastModifiedTime(dir, Files.getLastModifiedTime(aar));
      }
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs")))
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
      for (Path jar : jars) unzip(new FileInputStream(jar.toFile()), classes, true);
      dirs.add(dir);
    }
    return dirs;
  }

  static void unzip(InputStream raw, Path dest, boolean classesOnly) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(raw))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || (classesOnly && e.getName().startsWith("META-INF/"))) continue;
        Path p = dest.resolve(e.getName()).normalize();
        if (!p.startsWith(dest)) throw new IOException("bad entry " + e.getName());
        Files.createDirectories(p.getParent());
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---- 2. Kotlin Android Extensions for the unshaded compiler ----
  static final String[] FROM = {"org/jetbrains/kotlin/com/intellij/", "org.jetbrains.kotlin.com.intellij."};
  static final String[] TO = {"com/intellij/", "com.intellij."};
  /** Its reportRemovedError() reports with CompilerMessageSeverity.ERROR, the only "ERROR" constant there. */
  static final String REMOVED_ERROR_CLASS = "org/jetbrains/kotlin/android/synthetic/AndroidComponentRegistrar$Companion.class";

  static void unshade(Path jar, Path target) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar.toFile()));
         ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(target.toFile()))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        byte[] b = in.readAllBytes();
        if (e.getName().endsWith(".class"))
          b = rewriteUtf8Constants(b, e.getName().equals(REMOVED_ERROR_CLASS));
        zo.putNextEntry(new ZipEntry(e.getName()));
        zo.write(b);
        zo.closeEntry();
      }
    }
  }

  /** Changes only the CONSTANT_Utf8 entries of a class file's constant pool; copies the rest. */
  static byte[] rewriteUtf8Constants(byte[] b, boolean demoteError) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length);
    DataOutputStream out = new DataOutputStream(bo);
    out.writeInt(in.readInt());
    out.writeInt(in.readInt());
    int n = in.readUnsignedShort();
    out.writeShort(n);
    for (int i = 1; i < n; i++) {
      int tag = in.readUnsignedByte();
      out.writeByte(tag);
      switch (tag) {
        case 1: {
          String s = in.readUTF();
          for (int k = 0; k < FROM.length; k++) s = s.replace(FROM[k], TO[k]);
          if (demoteError && s.equals("ERROR")) s = "WARNING";
          out.writeUTF(s);
          break;
        }
        case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
        case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
        case 5: case 6: out.writeLong(in.readLong()); i++; break;
        default: throw new IOException("bad constant pool tag " + tag);
      }
    }
    in.transferTo(out);
    out.flush();
    return bo.toByteArray();
  }

  // ---- 3. aapt ----
  static void aapt(Path base, Path out, List<Path> libs) throws Exception {
    String framework = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");
    if (!Files.exists(Paths.get(framework)))
      throw new IllegalStateException(framework + " missing: apt-get install aapt android-framework-res");
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", framework,
        "-S", base.resolve("src/main/res").toString()));
    List<String> packages = new ArrayList<>();
    for (Path lib : libs) {
      Path res = lib.resolve("res");
      if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) { cmd.add("-S"); cmd.add(res.toString()); }
      Path rTxt = lib.resolve("R.txt");
      if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
        String manifest = Files.readString(lib.resolve("AndroidManifest.xml"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
      }
    }
    if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
    Path assets = base.resolve("src/main/assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    Path gen = out.resolve("generated-sources/r");
    Files.createDirectories(gen);
    cmd.addAll(List.of("-J", gen.toString(), "-F", out.resolve("app.ap_").toString()));
    System.out.println("[AndroidPrep] " + String.join(" ", cmd));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
  }
}
