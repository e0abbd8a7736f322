package app.wmf.hua.com.bean;

/**
 * One row of the address book tree: a department (negative id) or a staff member. The tree
 * adapter reads the fields by their names, id, pId and label, so they must keep them.
 */
public class FileBean {
    private int id;
    /**
     * The id of the parent row; an id that names no row makes this a root.
     */
    private int pId;
    /**
     * A department's name, or a staff member's AddressBean.toString() JSON.
     */
    private String label;

    public FileBean(int id, int pId, String label) {
        this.id = id;
        this.pId = pId;
        this.label = label;
    }
}
