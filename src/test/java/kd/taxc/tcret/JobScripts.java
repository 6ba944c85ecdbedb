package kd.taxc.tcret;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.runner.Runner;

/** Runs the job scripts of the test resources, whose data files lie beside them. */
public final class JobScripts {

    private JobScripts() {
    }

    /** The script at this resource path, e.g. "zys/z6_collect.txt", with its data files found beside it. */
    public static String script(String path) {
        try (InputStream in = JobScripts.class.getClassLoader().getResourceAsStream(path);
             Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return s.next().replaceAll("(\\S+\\.json)", path.substring(0, path.lastIndexOf('/') + 1) + "$1");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String run(String path) {
        return Runner.run(script(path));
    }

    public static void has(String out, String... texts) {
        for (String t : texts) {
            assertTrue(out.contains(t), t + " in\n" + out);
        }
    }

    /** The output from the first step starting so. */
    public static String after(String out, String step) {
        return out.substring(out.indexOf("> " + step));
    }
}
