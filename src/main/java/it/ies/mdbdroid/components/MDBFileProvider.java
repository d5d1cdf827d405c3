/*
 * An empty FileProvider subclass; all of its Uri sharing behaviour comes from FileProvider.
 */
package it.ies.mdbdroid.components;

import androidx.core.content.FileProvider;

public class MDBFileProvider extends FileProvider {
}
