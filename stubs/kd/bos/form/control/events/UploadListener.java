// Stand-in for the platform's listener of files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);
}
