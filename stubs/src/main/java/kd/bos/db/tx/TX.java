// Stand-in for the host platform's transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {

    /** Begins a transaction; the store is put back as it was if the handle is marked for rollback. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
