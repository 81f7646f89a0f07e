package com.mibetro.dashcam.ui.activity.bind.guide.steps;

/**
 * 设备向导停车监控步骤接口
 * 不同设备类型的停车监控页面需要实现此接口
 * 统一处理WiFi设备和Hisi设备的设置逻辑
 */
public interface ParkingGuideStep {
    /**
     * 检查停车模式是否可用
     * Hisi设备：直接显示可用界面
     */
    void checkParkingMode();

    /**
     * 启用停车监控
     * WiFi设备：调用RecordingQuery接口
     * Hisi设备：调用SetOptionN命令
     */
    void enableParkingMonitor();

    /**
     * 禁用停车监控
     * WiFi设备：调用RecordingQuery接口
     * Hisi设备：调用SetOptionN命令
     */
    void disableParkingMonitor();

    /**
     * 跳转到下一步
     * @param parkModel 步骤类型，0表示进入点烟器引导
     */
    void goToNextStep(int parkModel);
}
