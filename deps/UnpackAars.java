import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: copies the classes of each AAR (its classes.jar and libs/*.jar) into a folder.
 * Usage: java UnpackAars.java LIST OUTPUT_DIR, where LIST is an .aar file or a text file holding
 * AAR paths separated by the path separator (as dependency:build-classpath writes it).
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        String list = args[0];
        Path out = Paths.get(args[1]);
        String paths = list.endsWith(".aar") ? list : new String(Files.readAllBytes(Paths.get(list))).trim();
        for (String aar : paths.split(File.pathSeparator)) {
            if (!aar.endsWith(".aar")) {
                continue;
            }
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), out);
                    }
                }
            }
        }
    }

    private static void unjar(InputStream jar, Path out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        jar.transferTo(bytes);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;
                }
                Path target = out.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
