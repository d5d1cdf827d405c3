package com.rscja.deviceapi.interfaces;

/** Told the tags of a running inventory. */
public interface IUHFInventoryCallback {
}
