// Stand-in for the platform's file name helpers.
package kd.bos.util;

public class FileNameUtils {
    /** The storage path of an attachment file: tenant, account, attachment id and file name. */
    public static String getAttachmentFileName(String tenantId, String accountId, Object attPk, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachment/" + attPk + "/" + fileName;
    }
}
