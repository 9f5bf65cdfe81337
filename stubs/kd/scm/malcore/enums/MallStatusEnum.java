// Stand-in for the mall-core module's mall statuses of goods and of their product pool records.
package kd.scm.malcore.enums;

public enum MallStatusEnum {
    /** on sale */
    SOLD("A"),
    /** in the pool, not on sale */
    UNSOLD("B"),
    /** taken off sale */
    SOLDOUT("C"),
    /** sent back for changes */
    BACKMODIFY("D"),
    /** a draft not yet in the pool */
    TEMPSTATUS("F");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
