/*
 * Lets callers read a list of Attachment objects from an implementing class.
 */
package it.ies.mdbdroid.fragments;

import java.util.List;

public interface FotoFrag {

    List<Attachment> getAttachments();
}
