/* Stand-in for the DL (Newland) engine's symbology switch entry (com.dawn.decoderapijni.bean.CodeEnableBean); only its type is used. */
package com.dawn.decoderapijni.bean;

public class CodeEnableBean {
}
