/*
 * Shared static values: the default key and variable name "data", two three-slot string tables
 * filled once in the static block, a process-wide error list, and the name of a deployment mode.
 */
package com.midanor.flowbase.constant;

import java.util.ArrayList;
import java.util.List;

public class FlowConstant {
    /**
     * 参数
     */
    public static String MAP_DEFAULT_KEY = "data";

    public static String VARIABLE_DEFAULT_NAME = "data";

    /**
     * Slots 0 to 2 are set in the static block below, so the table has no null entries once the
     * class is loaded.
     */
    public static String[] taskTypeArray = new String[3];

    public static String[] taskStateArray = new String[3];

    public static List<String> errors = new ArrayList<>();

    static {
        taskTypeArray[0] = "one";
        taskTypeArray[1] = "or";
        taskTypeArray[2] = "and";

        taskStateArray[0] = "his";
        taskStateArray[1] = "img";
        taskStateArray[2] = "no";
    }


    /**
     * 不可重复部署的部署模式
     */
    public static String DT_DEPLOY_MODE = "dt_no_repeat_delpoy";
}
