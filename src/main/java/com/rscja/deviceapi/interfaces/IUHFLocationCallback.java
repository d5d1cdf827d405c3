package com.rscja.deviceapi.interfaces;

/** Told the signal of the tag being located. */
public interface IUHFLocationCallback {
}
