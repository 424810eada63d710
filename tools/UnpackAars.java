// Run with the JDK's source launcher: java tools/UnpackAars.java <aar-dir> <classes-out> <unpack-out>
// For every <aar-dir>/*.aar: the classes of classes.jar and libs/*.jar go into <classes-out>
// (a directory on Maven's class path), res/, assets/, AndroidManifest.xml and R.txt into <unpack-out>/<name>/.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aarDir = Paths.get(args[0]), classesOut = Paths.get(args[1]), unpackOut = Paths.get(args[2]);
        Files.createDirectories(classesOut);
        if (!Files.isDirectory(aarDir)) return;
        int n = 0;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(aarDir, "*.aar")) {
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path dest = unpackOut.resolve(name);
                try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        String en = e.getName();
                        if (e.isDirectory()) continue;
                        if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                            extractClasses(new ZipInputStream(zin), classesOut);
                        } else if (en.startsWith("res/") || en.startsWith("assets/")
                                || en.equals("AndroidManifest.xml") || en.equals("R.txt")) {
                            copy(zin, dest.resolve(en));
                        }
                    }
                }
                n++;
            }
        }
        System.out.println("UnpackAars: " + n + " AAR(s) from " + aarDir + " -> classes in " + classesOut);
    }

    // the nested jar is read as a stream; it must not be closed (that would close the outer AAR stream)
    static void extractClasses(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            copy(jar, out.resolve(e.getName()));
        }
    }

    static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (OutputStream o = Files.newOutputStream(target)) { in.transferTo(o); }
    }
}
