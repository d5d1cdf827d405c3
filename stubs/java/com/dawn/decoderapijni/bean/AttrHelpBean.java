/* Stand-in for the DL (Newland) engine's attribute help entry (com.dawn.decoderapijni.bean.AttrHelpBean); only its type is used. */
package com.dawn.decoderapijni.bean;

public class AttrHelpBean {
}
