package com.mibetro.dashcam.model;

/**
 * Declaration order fixes ordinal() and compareTo(). Inserting or reordering constants shifts
 * them; OK is currently 3.
 */
public enum SDSTATUS {
    NONO,   //没卡
    ERROR,  //读卡错误
    READONLY,  //只读
    OK,  //可用
    LOWCLASS,   //低速卡
    CHECKING,   //正在检查
    LOWCAP,     //卡容量过小
    AGED,   //卡已经老化
    LOWSPD,    //卡速度过低
    BREAKEN,    //坏卡
    UNUSE,      //不支持的卡
    UNKNOW      //未知状态
}
