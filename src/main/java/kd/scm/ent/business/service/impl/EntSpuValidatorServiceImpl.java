/*
 * Moves the chosen SKU mapping rows of each SPU between an empty confirm status and PENDING, and
 * turns the outcome into a notice on a form. Both handle methods get their rows from selectedRows,
 * record one text per rejected row through rowMsg, and pack counts and texts with result; the
 * message methods read that same map back. Rows change only in memory, since no method here saves
 * the SPUs.
 */
package kd.scm.ent.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.scm.ent.business.service.EntSpuValidatorService;

/**
 * SPU的SKU映射提交、撤回：映射行确认状态 空 -> A（待确认），撤回时 A -> 空；B为已确认
 */
public class EntSpuValidatorServiceImpl implements EntSpuValidatorService {

    private static final String MAP_ENTRY = "spuskumapentry";
    /**
     * CONFIRMED and DISABLED are only checked, never written, by this class.
     */
    private static final String PENDING = "A";
    private static final String CONFIRMED = "B";
    private static final String DISABLED = "E";

    @Override
    public Map<String, Object> submitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        int successNum = 0;
        List<String> failMsg = new ArrayList<>();
        for (DynamicObject spu : spus) {
            // A disabled SPU rejects every one of its rows, whatever each row's own status is.
            boolean disabled = DISABLED.equals(spu.getString("status"));
            for (DynamicObject row : selectedRows(spu, selectEntryIdAndRowIndexs)) {
                String confirmStatus = row.getString("confirmstatus");
                String reason = null;
                // The checks run in this order and the first hit becomes the reason, so a pending
                // row on a disabled SPU is reported as disabled.
                if (disabled) {
                    reason = ResManager.loadKDString("SPU已停用，不允许提交。", "EntSpuValidatorServiceImpl_0", "scm-ent-business");
                } else if (PENDING.equals(confirmStatus)) {
                    reason = ResManager.loadKDString("待确认，不允许重复提交。", "EntSpuValidatorServiceImpl_1", "scm-ent-business");
                } else if (CONFIRMED.equals(confirmStatus)) {
                    reason = ResManager.loadKDString("已确认，不允许提交。", "EntSpuValidatorServiceImpl_2", "scm-ent-business");
                } else if (row.getDynamicObject("goods") == null) {
                    reason = ResManager.loadKDString("未关联SKU，不允许提交。", "EntSpuValidatorServiceImpl_3", "scm-ent-business");
                }
                if (reason != null) {
                    failMsg.add(rowMsg(row, selectEntryIdAndRowIndexs, reason));
                    continue;
                }
                // A row gets here only if its status is neither PENDING nor CONFIRMED and it has a
                // linked goods record; it then becomes pending and its entryresult is emptied.
                row.set("confirmstatus", PENDING);
                row.set("entryresult", "");
                successNum++;
            }
        }
        return result(successNum, failMsg);
    }

    @Override
    public Map<String, Object> unSubmitHandleAndValid(DynamicObject[] spus, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        int successNum = 0;
        List<String> failMsg = new ArrayList<>();
        for (DynamicObject spu : spus) {
            for (DynamicObject row : selectedRows(spu, selectEntryIdAndRowIndexs)) {
                // Only pending rows can be withdrawn. A withdrawn row returns to an empty status,
                // so it can be submitted again.
                if (!PENDING.equals(row.getString("confirmstatus"))) {
                    failMsg.add(rowMsg(row, selectEntryIdAndRowIndexs,
                            ResManager.loadKDString("不是待确认状态，不允许撤回。", "EntSpuValidatorServiceImpl_4", "scm-ent-business")));
                    continue;
                }
                row.set("confirmstatus", "");
                row.set("entryresult", "");
                successNum++;
            }
        }
        return result(successNum, failMsg);
    }

    @Override
    public void submitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        showMessage(res, view, ResManager.loadKDString("提交成功。", "EntSpuValidatorServiceImpl_5", "scm-ent-business"),
                "EntSpuValidatorServiceImpl_6", "提交成功{0}行，失败{1}行。");
    }

    @Override
    public void unSubmitMessageShow(Map<String, Object> res, IFormView view, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        showMessage(res, view, ResManager.loadKDString("撤回成功。", "EntSpuValidatorServiceImpl_7", "scm-ent-business"),
                "EntSpuValidatorServiceImpl_8", "撤回成功{0}行，失败{1}行。");
    }

    /**
     * 全部成功时提示成功；有失败行时弹出成功、失败行数及各失败行的原因；没有可处理的行时提示
     */
    @SuppressWarnings("unchecked")
    private void showMessage(Map<String, Object> res, IFormView view, String successText, String summaryKey, String summary) {
        // The casts rely on the map built by result: Integer counts and a List of strings.
        int successNum = (Integer) res.get("successNum");
        int failNum = (Integer) res.get("failNum");
        // Both counts are zero when the selection matched no mapping rows, for example for an SPU
        // with no mapping entries.
        if (successNum == 0 && failNum == 0) {
            view.showTipNotification(ResManager.loadKDString("没有可处理的SKU映射行。", "EntSpuValidatorServiceImpl_9", "scm-ent-business"));
        } else if (failNum == 0) {
            view.showSuccessNotification(successText);
        } else {
            String detail = String.join("\n", (List<String>) res.get("failMsg"));
            // Example: 3 passed and 1 failed fills the summary with 3 and 1, and the failed row's
            // text becomes the detail.
            view.showMessage(ResManager.loadKDString(summary, summaryKey, "scm-ent-business", successNum, failNum), detail, MessageTypes.Default);
        }
    }

    /**
     * 所选映射行；未选任何行时为SPU的全部映射行
     */
    private List<DynamicObject> selectedRows(DynamicObject spu, Map<Long, Integer> selectEntryIdAndRowIndexs) {
        // allMatch is true on an empty key set, so an empty map picks every row; a map whose keys
        // are all null does the same.
        boolean all = selectEntryIdAndRowIndexs.keySet().stream().allMatch(Objects::isNull);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : spu.getDynamicObjectCollection(MAP_ENTRY)) {
            // Rows are picked by entry id; the Integer values are used only for messages.
            if (all || selectEntryIdAndRowIndexs.containsKey(row.getLong("id"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 失败说明：所选行按其界面行号，其余按分录序号
     */
    private String rowMsg(DynamicObject row, Map<Long, Integer> selectEntryIdAndRowIndexs, String reason) {
        Integer index = selectEntryIdAndRowIndexs.get(row.getLong("id"));
        // A picked row shows its zero-based index plus one, so index 2 prints as row 3; rows taken
        // because nothing was picked fall back to their seq.
        int rowNo = index == null ? row.getInt("seq") : index + 1;
        return ResManager.loadKDString("第{0}行：{1}", "EntSpuValidatorServiceImpl_10", "scm-ent-business", rowNo, reason);
    }

    private Map<String, Object> result(int successNum, List<String> failMsg) {
        Map<String, Object> res = new HashMap<>(4);
        res.put("successNum", successNum);
        // failNum is the size of failMsg, which holds one text per rejected row.
        res.put("failNum", failMsg.size());
        res.put("failMsg", failMsg);
        return res;
    }
}
