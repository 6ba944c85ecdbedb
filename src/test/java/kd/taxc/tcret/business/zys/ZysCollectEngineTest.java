package kd.taxc.tcret.business.zys;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

/** Z6's fetch: ZysCollectEngine.runEngine over the rules and sales rows of zysengine/data.json. */
class ZysCollectEngineTest {

    @Test
    void sumsEachRuleGridOverThePeriodAndScalesGjqsByJsbl() throws IOException {
        try (InputStream in = ZysCollectEngineTest.class.getResourceAsStream("/zysengine/engine.txt");
             Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            String out = Runner.run(s.next().replace("data.json", "zysengine/data.json"));
            String expected = "returned {500_xssl=12, 500_xse=1200, 500_yzf=60, 500_gjsl=12, 500_gjje=420.00, "
                    + "501_xssl=5, 501_xse=300, 501_yzf=0, 501_gjsl=5, 501_gjje=105.00}";
            assertTrue(out.contains(expected), out);
        }
    }
}
