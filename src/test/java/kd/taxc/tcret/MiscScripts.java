package kd.taxc.tcret;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.runner.Runner;

/** Runs a job script of the test resources' misc folder, whose data files lie beside it. */
public final class MiscScripts {

    private MiscScripts() {
    }

    public static String run(String name) {
        try (InputStream in = MiscScripts.class.getClassLoader().getResourceAsStream("misc/" + name)) {
            String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            return Runner.run(script.replaceAll("(?m)^data ", "data misc/"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
