package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.interfaces.IUHFProtocolParse;

/** The protocol the BLE inventory stream is parsed with. */
public class ProtocolFactory {
    public static IUHFProtocolParse getParser() {
        // Always the version 0 singleton; this method never returns UhfProtocolV1.
        return UhfCommandBase.getInstance();
    }
}
