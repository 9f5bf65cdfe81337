/*
 * Declares submit and withdraw for an SPU's SKU mapping rows, each returning counts and failure
 * texts, plus two methods that show such a result on a form.
 */
package kd.scm.ent.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * SPU的SKU映射提交、撤回服务
 */
public interface EntSpuValidatorService {
    /**
     * 提交所选SKU映射行（未选行时为SPU的全部映射行），通过的行改为待确认
     *
     * @param spus                      SPU
     * @param selectEntryIdAndRowIndexs 所选映射行：行Id -> 行索引
     * @return "successNum"、"failNum"（Integer）及 "failMsg"（失败说明）
     */
    Map<String, Object> submitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs);

    /**
     * 撤回所选待确认的SKU映射行（未选行时为SPU的全部映射行）
     *
     * @return "successNum"、"failNum"（Integer）及 "failMsg"（失败说明）
     */
    Map<String, Object> unSubmitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs);

    /**
     * Expects the map returned by submitHandleAndValid.
     */
    void submitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs);

    /**
     * Expects the map returned by unSubmitHandleAndValid.
     */
    void unSubmitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs);
}
