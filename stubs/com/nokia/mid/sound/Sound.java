// Stand-in for the Nokia UI API's Sound, which no registry serves. The game only declares an
// array of it and plays its music through javax.microedition.media.
package com.nokia.mid.sound;

/**
 * Empty, unlike Nokia's Sound, which has constructors and play methods.
 */
public class Sound {
}
