/*
 * Form plugin that imports product pictures from a zip archive into a grid of products, then
 * writes them back to the product records. On create, the product ids passed in the "goodsIds"
 * custom parameter fill the grid with each product's thumbnail and picture1 to picture4, and page
 * cache markers note which products already have pictures. A toolbar upload validates the zip and
 * stores each image named "<number>_<digit>" in the temp file cache. It then writes the temp URLs
 * into the grid, first showing a modal confirm page when existing pictures could be overwritten.
 * Save requires a main picture in every row. It then copies temp files into the image file
 * service, updates attachment and product records, deletes replaced files, and republishes sold
 * products.
 */
package kd.scm.ent.formplugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.constant.MalConstant;
import kd.scm.malcore.enums.MallStatusEnum;

public class EntImportPicturePlugin extends AbstractFormPlugin implements UploadListener {
    private static Log log = LogFactory.getLog(EntImportPicturePlugin.class);
    /**
     * Characters replaced with "_" in attachment file names before they are uploaded to the image
     * file service in updateGoodsPicture.
     */
    private static final String[] SPECIAL_SYMBOLS = {"%", "=", "+", "&"}; // 不支持的特殊符号
    /**
     * Page cache key set to "true" by uploadZipFile once a zip has been processed.
     */
    private static String UPLOAD_FLAG = "uploadFlag";
    /**
     * Allowed sequence digits; contains is called with a one-character string, so "1" to "5" pass
     * while "0", "6" or "a" fail.
     */
    private static String DIGIT_RANGE = "12345";

    /*1. 主图：大小不能超过1M*/
    /*2. 附图：最多上传4张，每张图片大小不能超过1M*/

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null check lets the plugin run on a form without this toolbar; the upload listener
        // routes toolbar uploads into upload().
        Toolbar advToolBar = this.getControl("advcontoolbarap");
        if (null != advToolBar) {
            advToolBar.addItemClickListener(this);
            advToolBar.addUploadListener(this);
        }
    }


    /**
     * Each of %, =, + and & becomes an underscore, for example "a+b&c=1.jpg" becomes
     * "a_b_c_1.jpg".
     */
    private static String replaceSpeSymbol(String str) {
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (str.contains(SPECIAL_SYMBOLS[i])) {
                str = str.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return str;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // goodsIds is cast unchecked to List<Long>; without it the grid stays empty and
        // updateGoodsPicture later queries with a null id list.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsIds = customParams.get("goodsIds");
        if (Objects.nonNull(goodsIds)) {
            allotEntity((List<Long>) goodsIds);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded URL is used; it is read later through the temp file cache by
        // checkValidImgZip and getImageInfoUrl.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String zipUrl = (String) urls[0];
            // Cached so closedCallBack can find the zip again after the confirm page closes.
            this.getPageCache().put("uploadZipUrl", zipUrl);
            DynamicObjectCollection dynList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Both flags come from the "_thumbnail" and "_picture" markers that allotEntity put in
            // the page cache; rows without a product are skipped.
            boolean thumbnailFlag = false, pictureFlag = false;
            // 判断是否存在覆盖的问题
            for (DynamicObject dyn : dynList) {
                DynamicObject goods = dyn.getDynamicObject("goods");
                if (goods == null) {
                    continue;
                }
                // 判断是否有主图
                thumbnailFlag = thumbnailFlag || "true".equals(this.getPageCache().get(goods.getString("number") + "_thumbnail"));

                // 判断是否有附图
                pictureFlag = pictureFlag || "true".equals(this.getPageCache().get(goods.getString("number") + "_picture"));
                // One product with any existing picture is enough to require confirmation, so the
                // scan stops early.
                if (thumbnailFlag || pictureFlag) {
                    break;
                }
            }
            // With nothing to overwrite, the import runs directly with coverFlag true; otherwise
            // the user's choice decides it.
            if (!thumbnailFlag && !pictureFlag) {
                this.uploadZipFile(zipUrl, true);
            } else {
                this.getPageCache().put("uploadZipUrl", zipUrl);
                this.showConfirmPage("coverageConfirm");
            }
        }
    }


    /**
     * The callback id is passed as "param" and comes back as the action id in closedCallBack;
     * hiddenLabel is the value allotEntity computed, "increase" or empty.
     */
    private void showConfirmPage(String closeCallBackId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pbd_picuploadcmf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("param", closeCallBackId);
        param.setCustomParam("hiddenLabel", this.getPageCache().get("hiddenLabel"));
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        String actionId = callBackEvent.getActionId();
        Object returnData = callBackEvent.getReturnData();
        // A null return value means the dialog closed without a choice and nothing is imported;
        // any value other than "cover" imports with coverFlag false, filling only empty slots.
        if (returnData != null && "coverageConfirm".equals(actionId)) {
            String zipUrl = this.getPageCache().get("uploadZipUrl");
            this.uploadZipFile(zipUrl, "cover".equals(returnData.toString()));
        }
    }

    private void uploadZipFile(String zipFileUrl, boolean coverFlag) {
        // A non-empty message stops the import before any image is stored; getImageInfoUrl then
        // reads the zip a second time to collect the images.
        String message = this.checkValidImgZip(zipFileUrl);
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showErrorNotification(message);
        } else {
            // Keyed by product number, then by sequence digit 1 to 5, to a map holding "name" (the
            // entry file name) and "url" (the temp cache URL).
            Map<String, Map<Integer, Map<String, String>>> picListMap = new HashMap<>(5);
            int result = this.getImageInfoUrl(zipFileUrl, picListMap);
            int successNum = this.setImageInfo(picListMap, coverFlag);
            this.getPageCache().put("coverFlag", coverFlag ? "true" : "false");
            this.getPageCache().put(UPLOAD_FLAG, "true");
            // result holds the last problem flag set while reading, so only one warning is shown
            // even when both kinds occurred.
            if (result == 1) {
                this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片，部分商品图片命名格式错误，导入失败。", "EntImportPicturePlugin_8", "scm-ent-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
            } else if (result == 2) {
                this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片，部分商品的图片超出系统限制，仅支持上传5张图片。", "EntImportPicturePlugin_0", "scm-ent-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片。", "EntImportPicturePlugin_1", "scm-ent-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
            }
        }
    }

    /**
     * Digit 1 fills the thumbnail, and digits 2 to 5 fill picture1 to picture4 by key minus one,
     * so "P001_3.jpg" lands in picture2. Removing digit 1 first keeps it out of the picture loop.
     */
    private int setImageInfo(Map<String, Map<Integer, Map<String, String>>> picListMap, boolean coverFlag) {
        DynamicObjectCollection dynList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Grid cells hold the domain-prefixed URL; putUrlMapInfo and updateGoodsPicture strip this
        // prefix again to match attachment URLs.
        String domianUrl = UrlService.getDomainContextUrl() + "/";
        List<Map<String, String>> pictureUrlList = new ArrayList<>(dynList.size() * 5);
        int successNum = 0;
        for (int i = 0; i < dynList.size(); i++) {
            DynamicObject entry = dynList.get(i);
            DynamicObject goods = entry.getDynamicObject("goods");
            String number = goods.getString("number");
            Map<Integer, Map<String, String>> picMap = picListMap.get(number);
            if (picMap != null) {
                // 设置主图
                successNum += this.setImageUrl(entry, "thumbnail", domianUrl, picMap.remove(1), coverFlag, pictureUrlList);
                // 设置附图
                for (Map.Entry<Integer, Map<String, String>> picEntry : picMap.entrySet()) {
                    successNum += this.setImageUrl(entry, "picture" + (picEntry.getKey() - 1), domianUrl, picEntry.getValue(), coverFlag, pictureUrlList);
                }
            }
        }
        // Every image written into the grid is also saved as a temp attachment so that
        // updateGoodsPicture can find it in bd_attachment by URL.
        this.saveTempAttachments(pictureUrlList);
        this.getView().updateView();
        return successNum;
    }

    /**
     * Returns 1 when the slot was written, else 0. With coverFlag any current value is replaced;
     * without it, only an empty slot is filled, so an existing picture counts 0.
     */
    private int setImageUrl(DynamicObject uploadEntry, String imageKey, String domianUrl, Map<String, String> urlMap, boolean coverFlag, List<Map<String, String>> pictureUrlList) {
        int success = 0;
        if (urlMap == null || urlMap.isEmpty()) {
            return success;
        }
        String picture = uploadEntry.getString(imageKey);
        if (coverFlag) {
            // The stored value is domain + temp URL + "&accountId=" + account id, the same suffix
            // saveUrlFile2TempAttachment puts on the attachment URL.
            uploadEntry.set(imageKey, domianUrl + urlMap.get("url") + "&accountId=" + RequestContext.get().getAccountId());
            pictureUrlList.add(urlMap);
            success = 1;
        } else if (StringUtils.isEmpty(picture)) {
            uploadEntry.set(imageKey, domianUrl + urlMap.get("url") + "&accountId=" + RequestContext.get().getAccountId());
            pictureUrlList.add(urlMap);
            success = 1;
        }
        return success;
    }

    private List<DynamicObject> saveTempAttachments(List<Map<String, String>> pictureUrlList) {
        // One attachment descriptor is built per written image; all are saved together under
        // "ent_importpicture" and the current page id.
        List<Map<String, Object>> attachmentList = new ArrayList<>(pictureUrlList.size());
        for (Map<String, String> pictureUrl : pictureUrlList) {
            Map<String, Object> attachment = this.saveUrlFile2TempAttachment(pictureUrl.get("name"), pictureUrl.get("url"));
            attachmentList.add(attachment);
        }
        return AttachmentFieldServiceHelper.saveAttachments("ent_importpicture", this.getView().getPageId(), attachmentList);
    }


    // 检查压缩包中的内容
    private String checkValidImgZip(String url) {
        // Returns null when every entry passes, otherwise the first error message. Rules: at least
        // one entry, no directories, a name ending in a suffix from MalConstant.IMG_NAME_LIST, and
        // a declared size of at most 1048576 bytes (1 MiB).
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ZipInputStream zipInputStream = null;
        InputStream inputStream = null;
        BufferedInputStream buffInputStream = null;
        try {
            inputStream = fileCache.getInputStream(url);
            //创建输入流对象（传入压缩文件）
            buffInputStream = new BufferedInputStream(inputStream, inputStream.available() + 1);
            // Entry names are decoded as GBK when the zip does not flag them as UTF-8.
            zipInputStream = new ZipInputStream(buffInputStream, Charset.forName("GBK"));
            //获取第一个压缩实体对象　　针对压缩包的操作
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry == null) {
                return ResManager.loadKDString("图片压缩包内没有图片文件，请重新上传图片资源包。", "EntImportPicturePlugin_3", "scm-ent-formplugin");
            }
            //循环得到其它压缩实体对象
            while (null != zipEntry) {
                if (zipEntry.isDirectory()) { // 验证一级目录不能出现文件夹
                    return ResManager.loadKDString("图片压缩包内含有文件夹，请重新上传图片资源包。", "EntImportPicturePlugin_4", "scm-ent-formplugin");
                }
                if (!isImgName(zipEntry.getName())) {
                    return ResManager.loadKDString("检测到{0}文件不属于图片文件，请重新上传图片资源包。", "EntImportPicturePlugin_5", "scm-ent-formplugin", new Object[]{zipEntry.getName()});
                }
                // getSize returns -1 when the size is not recorded in the entry header, and such
                // an entry passes this limit.
                long size = zipEntry.getSize();
                if (size > 1048576) {
                    return ResManager.loadKDString("图片({0})大小不能超过1M。", "EntImportPicturePlugin_6", "scm-ent-formplugin", new Object[]{zipEntry.getName()});
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            return null;
        } catch (Exception e) {
            log.error("excelSecurityVerification create BufferedInputStream error is ", e);
            return ResManager.loadKDString("压缩包解析异常，请查看日志分析。", "EntImportPicturePlugin_7", "scm-ent-formplugin");
        } finally {
            IOUtils.closeQuietly(buffInputStream);
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(zipInputStream);
        }
    }

    /**
     * Returns 0 when every named entry was taken, 1 after a naming or duplicate problem, and 2
     * when a product already held five images. Read failures are thrown as KDBizException, which
     * stops uploadZipFile before the grid changes.
     */
    private int getImageInfoUrl(String fileUrl, Map<String, Map<Integer, Map<String, String>>> picListMap) {
        int result = 0;
        ZipInputStream zipInputStream = null;
        InputStream inputStream = null;
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        try {
            // Cache lifetime passed to saveAsUrl: 60 * 60 * 2 = 7200, two hours.
            int timeout = 60 * 60 * 2; // 2h
            inputStream = fileCache.getInputStream(fileUrl);
            zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));

            ZipEntry zipEntry = null;
            // 根据配置设置不同的值 默认10*1024*1024 如果要调整，可以修改配置项 redis.tempfile.splite.size
            int spliteSize = Integer.parseInt(System.getProperty("redis.tempfile.splite.size", "10")) * 1024 * 1024;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                // Names with no underscore or a leading one, such as "P001.jpg" or "_1.jpg", are
                // skipped without setting result.
                if (zipEntry.isDirectory() || StringUtils.isEmpty(filename)
                        || filename.indexOf('_') <= 0) { // 文件夹直接跳过
                    continue;
                }
                // The extension is cut at the last dot, so "P001_2.png" gives "P001_2".
                String name = filename.substring(0, filename.lastIndexOf('.'));
                int index = name.indexOf('_');
                // The product number is the text before the first underscore and the digit is the
                // single character after it; "P001_" is too short, and "P001_12" yields digit "1".
                if (name.length() < index + 2) { // 不带顺序号的跳过
                    result = 1;
                    continue;
                }
                String number = name.substring(0, index);
                String digit = name.substring(index + 1, index + 2);
                if (!DIGIT_RANGE.contains(digit)) { // 顺序号范围不在1-5内的跳过
                    result = 1;
                    continue;
                }
                Map<Integer, Map<String, String>> picList = picListMap.get(number);
                if (picList == null) {
                    picList = new HashMap<>(5);
                    picListMap.put(number, picList);
                }
                // A second file with the same number and digit is skipped and flagged; the first
                // one read is kept.
                if (picList.get(Integer.parseInt(digit)) != null) {
                    result = 1;
                    continue;
                }
                if (picList.size() >= 5) {
                    result = 2;
                    continue;
                }
                // Reads only the current entry, because ZipInputStream stops at the end of each
                // entry; the bytes are cached under the name without its extension.
                byte[] data = readDataFromStream(zipInputStream, spliteSize);
                String tempUrl = fileCache.saveAsUrl(name, data, timeout);
                Map<String, String> imageMap = new HashMap<>(2);
                // The full entry file name is kept as the attachment name used later by
                // saveUrlFile2TempAttachment.
                imageMap.put("name", filename);
                imageMap.put("url", tempUrl);
                picList.put(Integer.parseInt(digit), imageMap);
            }
            zipInputStream.closeEntry();
        } catch (KDBizException e) {
            log.error("file batch upload error", e);
            throw e;
        } catch (Exception e) {
            log.error("file batch upload error", e);
            throw new KDBizException(ResManager.loadKDString("压缩包解析异常，请查看日志分析。", "EntImportPicturePlugin_7", "scm-ent-formplugin"));
        } finally {
            IOUtils.closeQuietly(zipInputStream);
            IOUtils.closeQuietly(inputStream);
        }
        return result;
    }


    private boolean isImgName(String name) {
        // Matching is case-insensitive by lower-casing with Locale.ROOT, so the result does not
        // depend on the server locale.
        for (String imgName : MalConstant.IMG_NAME_LIST) {
            if (name.toLowerCase(Locale.ROOT).endsWith(imgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the current zip entry into a buffer of spliteSize bytes, grown when the entry is
     * larger. The returned array holds just the entry's bytes.
     */
    private byte[] readDataFromStream(InputStream in, int spliteSize) {
        // ZipInputStream.available() returns 1 until the current entry ends and 0 after, so each
        // round reads at most one byte. The buffer grows to double size or to the exact need; for
        // example, 10485760 bytes read plus 1 more gives max(20971520, 10485761) = 20971520.
        try {
            int doneRead = 0;
            byte[] dataAll = new byte[spliteSize];
            do {
                // 每次按当前可读字节数读取
                int toRead = in.available();
                if (doneRead + toRead > dataAll.length) {
                    dataAll = Arrays.copyOf(dataAll, Math.max(dataAll.length * 2, doneRead + toRead));
                }
                int curRead = in.read(dataAll, doneRead, toRead);
                // A read result of -1 at entry end is clamped to 0 so doneRead never decreases.
                doneRead += Math.max(curRead, 0);
                // 循环读取，直到没有可读字节
            } while (in.available() > 0);
            // The copy trims the buffer so the array length equals the bytes actually read.
            return Arrays.copyOf(dataAll, doneRead);
        } catch (IOException e) {
            // In getImageInfoUrl this unchecked exception falls into the generic catch and becomes
            // the parse-error KDBizException.
            throw new IllegalStateException("fail read data from file steam : ", e);
        }
    }

    private void allotEntity(List<Long> goodsIdsList) {
        // Adds one grid row per product found, in query order, through TableValueSetter and
        // batchCreateNewEntryRow.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection goodsList = QueryServiceHelper.query("ent_prodmanage",
                "id,number,thumbnail,picture1,picture2,picture3,picture4",
                new QFilter[]{new QFilter("id", "in", goodsIdsList)});
        String hiddenLabel = "";
        TableValueSetter ts = new TableValueSetter();
        for (int i = 0; i < goodsList.size(); i++) {
            DynamicObject dynamicObject = goodsList.get(i);
            String number = dynamicObject.getString("number");
            ts.set("goods", dynamicObject.getLong("id"), i);
            // A non-blank thumbnail is copied into the grid and marks "<number>_thumbnail" in the
            // page cache; a missing one sets hiddenLabel to "increase".
            if (StringUtils.isNotBlank(dynamicObject.get("thumbnail"))) {
                ts.set("thumbnail", dynamicObject.get("thumbnail"), i);
                this.getPageCache().put(number + "_thumbnail", "true");
            } else {
                hiddenLabel = "increase";
            }
            // j runs 1 to 4 for picture1 to picture4; any missing one also sets hiddenLabel to
            // "increase".
            for (int j = 1; j < 5; j++) {
                String pictureKey = "picture" + j;
                String picture = dynamicObject.getString(pictureKey);
                if (StringUtils.isNotEmpty(picture)) {
                    ts.set(pictureKey, picture, i);
                    // One "_picture" marker per product, set when any of picture1 to picture4 is
                    // present; upload() reads it.
                    this.getPageCache().put(number + "_"+"picture", "true");
                } else {
                    hiddenLabel = "increase";
                }
            }
        }
        // hiddenLabel stays "" only when every product has a thumbnail and all four pictures;
        // showConfirmPage forwards it to the confirm form.
        this.getPageCache().put("hiddenLabel", hiddenLabel);
        model.batchCreateNewEntryRow("entryentity", ts);
    }


    /**
     * 把已有的URL的文件保存为附件
     */
    private Map<String, Object> saveUrlFile2TempAttachment(String imageName, String imageUrl) {
        // Without a name, the text after the last '/' is used, so "a/b/c.jpg" gives "c.jpg"; a
        // slash only at index 0 leaves the whole URL as the name.
        Map<String, Object> attachItem = new HashMap();
        // 获取图片名称
        if (StringUtils.isEmpty(imageName)) {
            imageName = imageUrl;
            // 取最后一个'/'之后的部分
            if (imageName.lastIndexOf('/') > 0) {
                imageName = imageName.substring(imageName.lastIndexOf('/') + 1);
            }
        }
        attachItem.put("name", imageName);
        // This equals the grid value without its domain prefix, which lets putUrlMapInfo's
        // stripped keys match the attachment URL queried in updateGoodsPicture.
        String tempUrl = imageUrl + "&accountId=" + RequestContext.get().getAccountId();

        attachItem.put("uid", UUID.randomUUID().toString());
        attachItem.put("url", tempUrl);
        attachItem.put("status", "success");
        // entityNum and attKey tie the attachment to this form's "picture" attachment field.
        attachItem.put("entityNum", "ent_importpicture");
        attachItem.put("attKey", "picture");
        attachItem.put("client", "web");
        return attachItem;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Rows with an empty thumbnail are collected for every operation, but only "save" acts on
        // them.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Integer> seqList = new ArrayList<>(16);
        for (DynamicObject row : entryentity) {
            if (StringUtils.isEmpty(row.getString("thumbnail"))) {
                seqList.add(row.getInt("seq"));
            }
        }
        if ("save".equals(operateKey)) {
            // Save is cancelled and each empty row is listed by its seq, one message per line.
            if (seqList.size() > 0) {
                args.setCancel(true);
                StringBuilder strBuilder = new StringBuilder();
                for (Integer seq : seqList) {
                    strBuilder.append(ResManager.loadKDString("第{0}行主图为空。", "EntImportPicturePlugin_9", "scm-ent-formplugin", new Object[]{seq})).append('\n');
                }
                // The trailing newline is trimmed before the text is used as the format argument.
                String str = strBuilder.substring(0, strBuilder.length() - 1);
                this.getView().showMessage(ResManager.loadKDString("保存图片失败", "EntImportPicturePlugin_2", "scm-ent-formplugin", new Object[]{str}),
                        strBuilder.toString(), MessageTypes.Default);
            } else {
                try {
                    // A KDException is logged and rethrown as a KDBizException with the same
                    // message, which stops the save.
                    this.updateGoodsPicture();
                } catch (KDException e) {
                    log.error("图片上传失败", ExceptionUtil.getStackTrace(e));
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    private void updateGoodsPicture() {
        // Products are reloaded by goodsIds for update. coverFlag is fixed true here, so each grid
        // slot holding a new temp URL replaces the stored value.
        String domianUrl = UrlService.getDomainContextUrl() + "/";
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> goodsIds = (List<Long>) customParams.get("goodsIds");
        DynamicObject[] goodsDynArray = BusinessDataServiceHelper.load("ent_prodmanage",
                "id,number,thumbnail,picture1,picture2,picture3,picture4", new QFilter[]{new QFilter("id", "in", goodsIds)});
        int len = goodsDynArray.length;
        boolean coverFlag = true;
        // Products are indexed by number so grid rows can be paired with them.
        Map<String, DynamicObject> oldGoodsMap = new HashMap<>(len);
        for (DynamicObject goodsDyn : goodsDynArray) {
            String number = goodsDyn.getString("number");
            oldGoodsMap.put(number, goodsDyn);
        }

        DynamicObjectCollection uploadGoodsList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> uploadGoodsMap = new HashMap<>(len);
        // Keys are grid URLs without the domain prefix; new temp URLs map to null until uploaded,
        // and other values map to themselves.
        Map<String, String> urlMap = new HashMap<>(len * 5);
        for (DynamicObject entryDyn : uploadGoodsList) {
            DynamicObject goods = entryDyn.getDynamicObject("goods");
            if (goods == null) {
                continue;
            }
            String number = goods.getString("number");
            uploadGoodsMap.put(number, entryDyn);
            DynamicObject goodsDyn = oldGoodsMap.get(number);
            this.putUrlMapInfo(entryDyn, goodsDyn, "thumbnail", urlMap, coverFlag, domianUrl);
            for (int j = 1; j < 5; j++) {
                this.putUrlMapInfo(entryDyn, goodsDyn, "picture" + j, urlMap, coverFlag, domianUrl);
            }
        }

        // 把urlMap中的url,都从缓存复制到正式库，并更新附件的url、tempfile，页面id置空。
        String selectFields = "id,name,tempfile,url,pageid,size";
        // Attachments are matched by URL among records with tempfile "0" and status "B".
        QFilter[] filters = {new QFilter("tempfile", "=", "0"),
                new QFilter("url", "in", urlMap.keySet()),
                new QFilter("status", "=", "B")};
        DynamicObject[] att = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // One uuid per save is shared as a folder segment by every file uploaded here.
        String uuid = UUID.randomUUID().toString().replace("-", "");

        for (int i = 0; i < att.length; i++) {
            String tempUrl = att[i].getString("url");
            String name = att[i].getString("name");
            Object attPk = att[i].getPkValue();
            // Only URLs containing "configKey" that are also urlMap keys are copied to the image
            // file service.
            if (!tempUrl.contains("configKey") || !urlMap.containsKey(tempUrl)) {
                continue;
            }
            // The stored path is built from tenant, account, attachment id, the uuid and the
            // sanitized name.
            String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, attPk, uuid + "/" + replaceSpeSymbol(name));
            TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
            final FileItem fileItem = new FileItem(name, path, downLoad.getInputStream(tempUrl));
            String uploadPatch = imageFileService.upload(fileItem);
            // The uploaded path replaces the null placeholder so the product update can use it;
            // the attachment is marked non-temporary and detached from the page.
            urlMap.put(tempUrl, uploadPatch);
            att[i].set("url", uploadPatch);
            att[i].set("tempfile", 1);
            att[i].set("pageid", "");
        }
        SaveServiceHelper.save(att);

        // 用上传后的地址更新商品图片，并记录被覆盖的旧图片路径
        List<String> oldPathList = new ArrayList<>(goodsDynArray.length * 5);
        // Each product slot is resolved through urlMap; old paths replaced by new ones are
        // collected for deletion.
        for (DynamicObject goodsDyn : goodsDynArray) {
            DynamicObject uploadGoods = uploadGoodsMap.get(goodsDyn.getString("number"));
            this.updateGoodsPicture(goodsDyn, uploadGoods, "thumbnail", urlMap, coverFlag, domianUrl, oldPathList);
            for (int i = 1; i < 5; i++) {
                this.updateGoodsPicture(goodsDyn, uploadGoods, "picture" + i, urlMap, coverFlag, domianUrl, oldPathList);
            }
        }
        // Products are saved before old files are deleted, so a failed deletion is only logged and
        // the products already point to the new files.
        SaveServiceHelper.save(goodsDynArray);
        deleteOldPitcutreFile(oldPathList);
        this.soldPublish(goodsIds);
    }

    /**
     * Deletion stops at the first failing path, and the error is logged, not rethrown.
     */
    private void deleteOldPitcutreFile(List<String> oldPathList) {
        if (oldPathList == null || oldPathList.isEmpty()) {
            return;
        }
        try {
            FileService fileService = FileServiceFactory.getImageFileService();
            for (String path : oldPathList) {
                fileService.delete(path);
            }
        } catch (KDException e) {
            log.error("商品图片删除执行报错", e);
        } catch (Exception e) {
            log.error("商品图片删除执行报错", e);
        }
    }

    private void soldPublish(List<Long> goodsIds) {
        // Only pool records whose mallstatus equals MallStatusEnum.SOLD are republished through
        // "soldpublish" on pmm_prodpool. The operation result goes to CommonUtil.check, then the
        // products are batch-synced for search.
        DynamicObjectCollection dynList = QueryServiceHelper.query("ent_prodpool", "id,mallstatus",
                new QFilter("goods", "in", goodsIds).toArray());
        List<Long> prodpoolId = new ArrayList<>(dynList.size());
        dynList.forEach(t -> {
            String mallStatus = t.getString("mallstatus");
            if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                prodpoolId.add(t.getLong("id"));
            }
        });
        if (!prodpoolId.isEmpty()) {
            OperateOption option = OperateOption.create();
            // The options pass "ishasright" as "true" and "isStrict" as "false" to the operation
            // as string variables.
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult o = OperationServiceHelper.executeOperate("soldpublish",
                    "pmm_prodpool", prodpoolId.toArray(), option);
            CommonUtil.check(o);
        }
        PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage", goodsIds);
    }

    private void putUrlMapInfo(DynamicObject entryDyn, DynamicObject goodsDyn, String pictueKey,
            Map<String, String> urlMap, boolean coverFlag, String domianUrl) {
        // An empty value or one without "configKey" maps to itself, so updateGoodsPicture writes
        // the unchanged value back. A temp URL, with its domain stripped, maps to null; without
        // coverFlag this happens only when the product slot is empty.
        String pictureUrl = entryDyn.getString(pictueKey);
        if (!StringUtils.isNotEmpty(pictureUrl) || !pictureUrl.contains("configKey")) {
            urlMap.put(pictureUrl, pictureUrl);
            return;
        }
        if (pictureUrl.startsWith(domianUrl)) { // 去除域名部分
            pictureUrl = pictureUrl.substring(domianUrl.length());
        }
        if (coverFlag) {
            urlMap.put(pictureUrl, null);
        } else if (StringUtils.isEmpty(goodsDyn.getString(pictueKey))) {
            urlMap.put(pictureUrl, null);
        }
    }

    private void updateGoodsPicture(DynamicObject goodsDyn, DynamicObject uploadGoods, String pictueKey,
            Map<String, String> urlMap, boolean coverFlag, String domianUrl, List<String> oldPathList) {
        // An empty grid slot clears the product field. An unmapped or still-null URL leaves the
        // field unchanged. With coverFlag the mapped value is written and a different old path is
        // queued for deletion, so a URL that maps to itself is never deleted.
        String url = uploadGoods.getString(pictueKey);
        if (!StringUtils.isNotEmpty(url)) {
            goodsDyn.set(pictueKey, null);
            return;
        }
        if (url.startsWith(domianUrl)) { // 去除域名部分
            url = url.substring(domianUrl.length());
        }
        String newUrl = urlMap.get(url);
        if (!StringUtils.isNotEmpty(newUrl)) {
            return;
        }
        if (coverFlag) { // 图片需要覆盖
            String path = goodsDyn.getString(pictueKey);
            goodsDyn.set(pictueKey, newUrl);
            if (StringUtils.isNotEmpty(path) && !path.equals(newUrl)) {
                oldPathList.add(path);
            }
        } else if (StringUtils.isEmpty(goodsDyn.getString(pictueKey))) {
            goodsDyn.set(pictueKey, newUrl);
        }
    }


}
