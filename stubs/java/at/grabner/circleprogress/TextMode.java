// Stand-in for at.grabner.circleprogress.TextMode of the Circle-Progress-View library
// (jakob-grabner), which no Maven registry serves.
package at.grabner.circleprogress;

public enum TextMode {
    TEXT, PERCENT, VALUE
}
