// Stand-in for the platform's code rule of an entity (a bos_coderule record of the store).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final long id;
    private final String bizObjectId;

    public CodeRuleInfo(long id, String bizObjectId) {
        this.id = id;
        this.bizObjectId = bizObjectId;
    }

    public long getId() {
        return id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }
}
