/*
 * Contract for components that accept and hand back an IesThemeInfo.
 */
package it.ies.support.common;

public interface IesThemeInfoElement {
    void setIesThemeInfo(IesThemeInfo iesThemeInfo);
    IesThemeInfo getIesThemeInfo();
}
