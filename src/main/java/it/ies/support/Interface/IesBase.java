/*
 * Host contract: data reset to login, app name and version, section attach, provider name.
 */
package it.ies.support.Interface;

public interface IesBase {
    void deleteAllDataAndGoToLogin();
    String getAppName();
    String getAppVersion();
    void sectionAttached(int sectionNumber);
    String getMockLocProvider();
}
