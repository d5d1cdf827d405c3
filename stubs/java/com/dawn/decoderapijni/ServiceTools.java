/*
 * Stand-in for the DL (Newland) engine's service side (com.dawn.decoderapijni.ServiceTools):
 * init/deinit switch the SoftEngine on and off, startScan/stopScan run and stop its scan. The
 * symbology lists are empty; there is no firmware to update.
 */
package com.dawn.decoderapijni;

import com.dawn.decoderapijni.bean.AttrHelpBean;
import com.dawn.decoderapijni.bean.CodeEnableBean;

import java.util.ArrayList;
import java.util.List;

public class ServiceTools {
    private static final ServiceTools instance = new ServiceTools();

    public static ServiceTools getInstance() {
        return instance;
    }

    public boolean startInit(String workDir) {
        return SoftEngine.getInstance().Open();
    }

    public void deInit() {
        SoftEngine.getInstance().stop();
        SoftEngine.getInstance().Close();
    }

    public boolean startScan() {
        return SoftEngine.getInstance().start();
    }

    public void stopScan() {
        SoftEngine.getInstance().stop();
    }

    public boolean updateFirmware(String path) {
        return false;
    }

    public List<CodeEnableBean> get1DCodeEnableList() {
        return new ArrayList<>();
    }

    public List<CodeEnableBean> get2DCodeEnableList() {
        return new ArrayList<>();
    }

    public List<CodeEnableBean> getOtherCodeEnableList() {
        return new ArrayList<>();
    }

    public List<AttrHelpBean> getAttrHelpsBeans(String id) {
        return new ArrayList<>();
    }
}
