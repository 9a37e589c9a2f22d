/*
 * Build step (run by Maven in generate-sources): copies each part's src/main/java into
 * target/staged/<part>/, leaving out the files listed in tools/superseded.txt (copies that another
 * part's copy replaces) and tools/pending.txt (files that do not compile yet). kotlinc and javac
 * then compile the staged folders, so a file is kept out of the build without being moved.
 *
 * Usage: java tools/StageSources.java <repo root> <staging dir> <leave out pending: true|false>
 * List format: one repository-relative path a line, then whitespace and the reason; '#' starts a
 * comment line.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public class StageSources {
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        Path out = Paths.get(args[1]).toAbsolutePath().normalize();
        boolean leaveOutPending = Boolean.parseBoolean(args[2]);
        Set<String> excluded = new HashSet<>(readList(root.resolve("tools/superseded.txt")));
        if (leaveOutPending) excluded.addAll(readList(root.resolve("tools/pending.txt")));
        deleteTree(out);
        int copied = 0, left = 0;
        for (String part : List.of("001_brivofen", "002_brivofen", "003_brivofen")) {
            Path src = root.resolve(part).resolve("src/main/java");
            if (!Files.isDirectory(src)) continue;
            List<Path> files;
            try (Stream<Path> walk = Files.walk(src)) {
                files = walk.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                String rel = root.relativize(file).toString().replace('\\', '/');
                if (excluded.contains(rel)) { left++; continue; }
                Path target = out.resolve(part.substring(0, 3)).resolve(src.relativize(file));
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        }
        System.out.println("staged " + copied + " source files, left out " + left);
    }

    private static List<String> readList(Path list) throws IOException {
        List<String> paths = new ArrayList<>();
        if (!Files.exists(list)) return paths;
        for (String line : Files.readAllLines(list)) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            paths.add(trimmed.split("\\s+", 2)[0]);
        }
        return paths;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
