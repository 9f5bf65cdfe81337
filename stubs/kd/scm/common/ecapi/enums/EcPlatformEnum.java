// Stand-in for the SCM common module's e-commerce platforms a mall record comes from (field "platform").
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    /** the mall's own (self-operated) platform */
    ECPLATFORM_SELF("self");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
