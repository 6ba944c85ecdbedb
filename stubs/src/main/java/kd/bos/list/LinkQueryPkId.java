// Stand-in for the host platform's primary key of a linked query.
package kd.bos.list;

public class LinkQueryPkId {
    private final Object id;

    public LinkQueryPkId(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
