/*
 * Names three levels of SIM-management support, from showing all patch SIMs down to no SIM
 * management at all.
 */
package com.mibetro.smartmirror.model;

public enum SupportSim {
    SIM_PATCH,    //支持sim管理且显示全部补丁sim
    SIM_NORMAL,   //支持sim管理显示正常sim
    SIM_NO,     //不支持sim管理
}
