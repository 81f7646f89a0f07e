package com.mibetro.dashcam.ui.activity.bind.guide.steps;

/**
 * 设备向导欢迎步骤接口
 * 不同设备类型的欢迎页面需要实现此接口
 */
public interface WelcomeStep {
    /**
     * 获取欢迎界面图标资源ID
     * @return 图标资源ID
     */
    int getIconResId();

    /**
     * 获取欢迎信息文本
     * @return 欢迎信息
     */
    String getWelcomeInfo();

    /**
     * 应用密码设置
     * @param password 新密码
     */
    void applyPassword(String password);

    /**
     * 加载设备信息（媒体流URL、录制模式）
     * 仅WiFi设备使用，Hisi设备可空实现
     */
    void loadDeviceInfo();
}
