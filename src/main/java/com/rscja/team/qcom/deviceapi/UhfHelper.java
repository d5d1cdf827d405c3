package com.rscja.team.qcom.deviceapi;

/** Command helper of the BLE readers; they hold one but leave it unset. */
public class UhfHelper {
}
