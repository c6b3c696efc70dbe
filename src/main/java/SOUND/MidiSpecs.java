/*
 * Declares a public class in package SOUND that has no fields, constructors or methods.
 */
package SOUND;

public class MidiSpecs {
}
