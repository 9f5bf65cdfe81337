/*
 * Exercises the picture import dialog for two products: Pen with no images, and Ink with a stored
 * thumbnail and a picture1 path. Zip archives are built in memory and uploaded through the
 * toolbar. Closing the child dialog with cover or keep answers the overwrite prompt. The tests
 * check the rows and page-cache flags on open, the rejection of non-image entries, keep versus
 * cover, and what save writes to the products, the image service, attachments and the search
 * index.
 */
package kd.scm.ent.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.ent.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntImportPicturePluginTest {
    private DynamicObject pen;
    private DynamicObject ink;
    private String oldInkPath;

    @BeforeEach
    void setUp() {
        TestData.supplierUser();
        FileService images = FileServiceFactory.getImageFileService();
        // nanoTime keeps the upload path unique, so the old file that imp3 expects to be gone
        // belongs to this test.
        oldInkPath = images.upload(new FileItem("old.jpg", "/old/" + System.nanoTime() + ".jpg", new ByteArrayInputStream(new byte[] {1})));
        pen = TestData.save("ent_prodmanage", "number", "P001", "name", "Pen");
        ink = TestData.save("ent_prodmanage", "number", "P002", "name", "Ink", "thumbnail", oldInkPath, "picture1", "/old/p1.jpg");
    }

    private HostView open() {
        return Host.openForm("ent_importpicture",
            Collections.singletonMap("goodsIds", Arrays.asList(pen.getLong("id"), ink.getLong("id"))), new EntImportPicturePlugin());
    }

    /**
     * Each entry's content is the text "image " plus its name, which imp3 reads back to show which
     * file became the thumbnail.
     */
    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                z.write(("image " + name).getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    void imp1ShowsTheProductsWithTheirImages() {
        HostView v = open();
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(ink.getPkValue(), ((DynamicObject) v.getModel().getValue("goods", 1)).getPkValue());
        assertEquals(oldInkPath, v.getModel().getValue("thumbnail", 1));
        // Flags are set only for a product that already has images, so Ink has both and Pen has
        // none.
        assertEquals("true", v.getPageCache().get("P002_thumbnail"));
        assertEquals("true", v.getPageCache().get("P002_picture"));
        assertNull(v.getPageCache().get("P001_thumbnail"));
        assertEquals("increase", v.getPageCache().get("hiddenLabel"));
    }

    @Test
    void imp2UploadAskAboutExistingImagesThenImports() throws IOException {
        HostView v = open();
        v.upload("advcontoolbarap", "bad.zip", zip("P001_1.jpg", "notes.txt"));
        v.closeChild("cover");
        // The archive holding notes.txt is rejected, and the notice names that entry.
        assertEquals("检测到notes.txt文件不属于图片文件，请重新上传图片资源包。", v.notices.get(0).text);

        v.upload("advcontoolbarap", "images.zip", zip("P001_1.jpg", "P001_2.png", "P002_1.jpg"));
        FormShowParameter cmf = v.lastShownForm();
        assertEquals("pbd_picuploadcmf", cmf.getFormId());
        assertEquals("coverageConfirm", cmf.getCustomParam("param"));
        assertEquals("increase", cmf.getCustomParam("hiddenLabel"));
        // Keep leaves Ink's thumbnail alone, so only Pen's two files count: P001_1 fills thumbnail
        // and P001_2 fills picture1, both as temporary download URLs.
        v.closeChild("keep");
        assertEquals("上传成功，有效导入2张图片。", v.confirms.get(0).text);
        assertEquals(oldInkPath, v.getModel().getValue("thumbnail", 1));
        String thumbnail = (String) v.getModel().getValue("thumbnail", 0);
        assertTrue(thumbnail.startsWith("http://localhost:8080/ierp/tempfile/download.do?configKey="), thumbnail);
        assertTrue(((String) v.getModel().getValue("picture1", 0)).endsWith("&accountId=account"));

        v.upload("advcontoolbarap", "images.zip", zip("P001_1.jpg", "P002_1.jpg"));
        // Cover replaces Ink's thumbnail too, again two images, and that row now holds a temporary
        // URL.
        v.closeChild("cover");
        assertEquals("上传成功，有效导入2张图片。", v.confirms.get(1).text);
        assertTrue(((String) v.getModel().getValue("thumbnail", 1)).contains("configKey"));
    }

    @Test
    void imp3SaveStoresTheImagesOnTheProducts() throws IOException {
        TestData.save("ent_prodpool", "goods", ink.getPkValue(), "mallstatus", "A");
        HostView v = open();
        v.invokeOperation("save");
        // Saving right after opening fails because Pen's row, row 1, has no main image.
        assertEquals("保存图片失败", v.messages.get(0).text);
        assertEquals("第1行主图为空。\n", v.messages.get(0).detail);

        v.upload("advcontoolbarap", "images.zip", zip("P001_1.jpg", "P002_1.jpg", "P002_2.jpg"));
        v.closeChild("cover");
        assertTrue(v.invokeOperation("save").isSuccess());

        FileService images = FileServiceFactory.getImageFileService();
        DynamicObject storedPen = BusinessDataServiceHelper.loadSingle(pen.getPkValue(), "ent_prodmanage");
        DynamicObject storedInk = BusinessDataServiceHelper.loadSingle(ink.getPkValue(), "ent_prodmanage");
        // After save, files ending in _1 become thumbnails and files ending in _2 become picture1
        // in the products' stored paths.
        assertTrue(storedPen.getString("thumbnail").endsWith("/P001_1.jpg"), storedPen.getString("thumbnail"));
        assertTrue(storedInk.getString("picture1").endsWith("/P002_2.jpg"));
        assertEquals("image P002_1.jpg", new String(images.getInputStream(storedInk.getString("thumbnail")).readAllBytes(), StandardCharsets.UTF_8));
        // The replaced old thumbnail is gone from the image service, no attachment row is left
        // with tempfile 0, and the search index holds Pen's new thumbnail.
        assertNull(images.getInputStream(oldInkPath));
        assertEquals(0, QueryServiceHelper.query("bd_attachment", "id", new QFilter("tempfile", "=", "0").toArray()).size());
        assertEquals(storedPen.getString("thumbnail"), PbdMalElasticSearchUtils.getIndexed(pen.getLong("id")).getString("thumbnail"));
    }
}
