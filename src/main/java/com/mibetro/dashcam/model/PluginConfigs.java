/*
 * Groups configuration values into public fields with no accessors: one Interfaces holder with two
 * host strings and several ParamList holders that share the same six-string shape. The nested
 * classes are static, so each can be created without an outer PluginConfigs instance.
 */
package com.mibetro.dashcam.model;

public class PluginConfigs {
    public Interfaces interfaces;

    public static class Interfaces {
        public String backupHost;
        public String host;
    }

    public ParamList _70maiParamList;
    public ParamList _70mai1sParamList;
    public ParamList _70maiHisiParamList;
    public ParamList _70maiHisi2ParamList;
    public ParamList _70maiLowCostDownParamList;
    public ParamList _70maiHisiMirrorParamList;
    public ParamList _70maiStreamMediaParamList;
    public ParamList midrv1ParamList;
    public ParamList midrv2ParamList;
    public ParamList MJMirrorParamList;

    public static class ParamList {
        public String h5Faq;
        public String h5Instruction;
        public String h5UsingSkills;
        public String h5InstallGuide;
        public String h5WifiHelp;
        public String h5UserGuide;
    }
}
