package kd.taxc.bdtaxr.business.serviceImpl.mutex;

/**
 * Stand-in for the tax base module's mutex service. The stand-in host takes no edit locks, so
 * releasing one has nothing to free.
 */
public class MutexServiceImpl {

    public static boolean releaseMutexLocks(String billId, String operation, long userId) {
        return true;
    }
}
