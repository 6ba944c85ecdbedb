package kd.taxc.tcret.business.zys;

import static kd.taxc.tcret.JobScripts.has;
import static kd.taxc.tcret.JobScripts.run;

import org.junit.jupiter.api.Test;

/** Z6's fetch: ZysCollectEngine.runEngine over the rules and sales rows of zysengine/data.json. */
class ZysCollectEngineTest {

    @Test
    void sumsEachRuleGridOverThePeriodAndScalesGjqsByJsbl() {
        has(run("zysengine/engine.txt"), "returned {500_xssl=12, 500_xse=1200, 500_yzf=60, 500_gjsl=12, 500_gjje=420.00, "
                + "501_xssl=5, 501_xse=300, 501_yzf=0, 501_gjsl=5, 501_gjje=105.00}");
    }
}
