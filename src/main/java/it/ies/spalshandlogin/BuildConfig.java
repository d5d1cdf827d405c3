package it.ies.spalshandlogin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "it.ies.spalshandlogin";
  public static final String BUILD_TYPE = "deploy";
}
