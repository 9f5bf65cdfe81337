// Stand-in for the SCM common module's error text helpers.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {
    /** The messages one a line. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        return infos == null ? "" : infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /** The stack trace of the error as text. */
    public static String getStackTrace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
