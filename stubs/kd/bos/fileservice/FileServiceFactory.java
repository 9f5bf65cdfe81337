// Stand-in for the platform's file service factory: one in-memory image file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService IMAGE = new FileService();

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
