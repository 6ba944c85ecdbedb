package kd.taxc.bdtaxr.common.mq.datasynchronize;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tax base module's message sender: there is no queue here, so it records
 * what it sends (see {@link #sent()}).
 */
public class DataSynchronizeMQSender {

    private static final List<SynchronizeParam> SENT = new ArrayList<>();

    public static synchronized void sendMessage(SynchronizeParam param) {
        SENT.add(param);
    }

    public static synchronized List<SynchronizeParam> sent() {
        return new ArrayList<>(SENT);
    }
}
