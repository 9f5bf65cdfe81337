// Stand-in for the mall-core module's constants: the file endings taken as images.
package kd.scm.malcore.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MalConstant {
    public static final List<String> IMG_NAME_LIST = Collections.unmodifiableList(Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp"));
}
