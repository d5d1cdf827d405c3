/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package it.ies.mdbdroid.customizations.taski;

public final class MissioneInfo$$ExternalSyntheticBackport0 {
}
