package kd.taxc.bdtaxr.common.mq.datasynchronize;

/**
 * Stand-in for the tax base module's message sender: there is no queue here, and nothing here
 * receives the message, so sending it does nothing.
 */
public class DataSynchronizeMQSender {

    public static void sendMessage(SynchronizeParam param) {
    }
}
